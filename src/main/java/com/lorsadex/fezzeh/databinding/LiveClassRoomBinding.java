/*
 * Gives typed access to thirty views of the live_class_room layout as fields, so callers need not
 * look each one up. An instance comes either from inflate, which builds R.layout.live_class_room,
 * optionally adds it to a parent and hands the root to bind, or from bind called directly on a
 * tree that is already inflated. bind resolves every id before the private constructor runs. So a
 * returned binding never holds a null field, and a tree lacking any view yields an exception
 * instead of an object. The fields are final, so a binding stays tied to the tree it was built
 * from.
 */
package com.lorsadex.fezzeh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.lorsadex.fezzeh.R;

public final class LiveClassRoomBinding implements ViewBinding {
  /**
   * Same object bind received, cast to LinearLayout; getRoot hands it back unchanged.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as ImageButton, while most control buttons here are AppCompatImageButton. bind assigns
   * the found view to this type, so the view with this id must be an ImageButton or a subclass, or
   * bind throws ClassCastException.
   */
  @NonNull
  public final ImageButton liveClassBack;

  @NonNull
  public final AppCompatImageButton liveClassCamera;

  @NonNull
  public final LinearLayout liveClassChatComposer;

  @NonNull
  public final AppCompatImageButton liveClassChatControl;

  @NonNull
  public final TextView liveClassChatEmpty;

  @NonNull
  public final EditText liveClassChatInput;

  /**
   * Only the RecyclerView itself is held; nothing in this class sets an adapter or layout manager
   * on it.
   */
  @NonNull
  public final RecyclerView liveClassChatList;

  @NonNull
  public final TextView liveClassChatNotice;

  @NonNull
  public final ImageButton liveClassChatSend;

  @NonNull
  public final TextView liveClassEmployeeHeader;

  @NonNull
  public final LinearLayout liveClassEmployeeList;

  @NonNull
  public final AppCompatImageButton liveClassMicrophone;

  @NonNull
  public final TextView liveClassParticipants;

  @NonNull
  public final AppCompatImageButton liveClassRecord;

  @NonNull
  public final TextView liveClassRosterEmpty;

  @NonNull
  public final AppCompatImageButton liveClassRosterToggle;

  @NonNull
  public final FrameLayout liveClassScreenContainer;

  @NonNull
  public final AppCompatImageButton liveClassScreenFullscreen;

  @NonNull
  public final AppCompatImageButton liveClassScreenShare;

  /**
   * Requires the Material Components card class. If the view with this id is a plain CardView or
   * any other type, bind fails with ClassCastException.
   */
  @NonNull
  public final MaterialCardView liveClassSidebar;

  @NonNull
  public final AppCompatImageButton liveClassSpeaker;

  @NonNull
  public final MaterialCardView liveClassStageCard;

  @NonNull
  public final TextView liveClassTeacherHeader;

  @NonNull
  public final LinearLayout liveClassTeacherList;

  @NonNull
  public final TextView liveClassTitle;

  @NonNull
  public final TextView liveClassUnknownHeader;

  @NonNull
  public final LinearLayout liveClassUnknownList;

  @NonNull
  public final LinearLayout liveClassUnknownSection;

  @NonNull
  public final TextView liveClassUserHeader;

  @NonNull
  public final LinearLayout liveClassUserList;

  /**
   * Private, so instances come only from bind. Many neighbouring parameters share a type
   * (TextView, LinearLayout, AppCompatImageButton), so the argument order in the call from bind
   * must match this list exactly. A swap would still compile and would put views in the wrong
   * fields.
   */
  private LiveClassRoomBinding(@NonNull LinearLayout rootView, @NonNull ImageButton liveClassBack,
      @NonNull AppCompatImageButton liveClassCamera,
      @NonNull LinearLayout liveClassChatComposer,
      @NonNull AppCompatImageButton liveClassChatControl, @NonNull TextView liveClassChatEmpty,
      @NonNull EditText liveClassChatInput, @NonNull RecyclerView liveClassChatList,
      @NonNull TextView liveClassChatNotice, @NonNull ImageButton liveClassChatSend,
      @NonNull TextView liveClassEmployeeHeader, @NonNull LinearLayout liveClassEmployeeList,
      @NonNull AppCompatImageButton liveClassMicrophone, @NonNull TextView liveClassParticipants,
      @NonNull AppCompatImageButton liveClassRecord, @NonNull TextView liveClassRosterEmpty,
      @NonNull AppCompatImageButton liveClassRosterToggle,
      @NonNull FrameLayout liveClassScreenContainer,
      @NonNull AppCompatImageButton liveClassScreenFullscreen,
      @NonNull AppCompatImageButton liveClassScreenShare,
      @NonNull MaterialCardView liveClassSidebar, @NonNull AppCompatImageButton liveClassSpeaker,
      @NonNull MaterialCardView liveClassStageCard, @NonNull TextView liveClassTeacherHeader,
      @NonNull LinearLayout liveClassTeacherList, @NonNull TextView liveClassTitle,
      @NonNull TextView liveClassUnknownHeader, @NonNull LinearLayout liveClassUnknownList,
      @NonNull LinearLayout liveClassUnknownSection, @NonNull TextView liveClassUserHeader,
      @NonNull LinearLayout liveClassUserList) {
    // Each field is assigned exactly once, from the non-null views bind found.
    this.rootView = rootView;
    this.liveClassBack = liveClassBack;
    this.liveClassCamera = liveClassCamera;
    this.liveClassChatComposer = liveClassChatComposer;
    this.liveClassChatControl = liveClassChatControl;
    this.liveClassChatEmpty = liveClassChatEmpty;
    this.liveClassChatInput = liveClassChatInput;
    this.liveClassChatList = liveClassChatList;
    this.liveClassChatNotice = liveClassChatNotice;
    this.liveClassChatSend = liveClassChatSend;
    this.liveClassEmployeeHeader = liveClassEmployeeHeader;
    this.liveClassEmployeeList = liveClassEmployeeList;
    this.liveClassMicrophone = liveClassMicrophone;
    this.liveClassParticipants = liveClassParticipants;
    this.liveClassRecord = liveClassRecord;
    this.liveClassRosterEmpty = liveClassRosterEmpty;
    this.liveClassRosterToggle = liveClassRosterToggle;
    this.liveClassScreenContainer = liveClassScreenContainer;
    this.liveClassScreenFullscreen = liveClassScreenFullscreen;
    this.liveClassScreenShare = liveClassScreenShare;
    this.liveClassSidebar = liveClassSidebar;
    this.liveClassSpeaker = liveClassSpeaker;
    this.liveClassStageCard = liveClassStageCard;
    this.liveClassTeacherHeader = liveClassTeacherHeader;
    this.liveClassTeacherList = liveClassTeacherList;
    this.liveClassTitle = liveClassTitle;
    this.liveClassUnknownHeader = liveClassUnknownHeader;
    this.liveClassUnknownList = liveClassUnknownList;
    this.liveClassUnknownSection = liveClassUnknownSection;
    this.liveClassUserHeader = liveClassUserHeader;
    this.liveClassUserList = liveClassUserList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Typed narrower than View, so callers get the LinearLayout without a cast.
    return rootView;
  }

  @NonNull
  public static LiveClassRoomBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent gives LayoutInflater no container to build LayoutParams for the root, so
    // layout_width and layout_height on the layout's root take no effect until the view is added
    // somewhere.
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; otherwise addView is called on it.
   */
  @NonNull
  public static LiveClassRoomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed so the root gets LayoutParams of the parent's type. attachToRoot is false
    // so inflate returns the layout's own root rather than parent, which bind could not cast to
    // LinearLayout.
    View root = inflater.inflate(R.layout.live_class_room, parent, false);
    if (attachToParent) {
      // Attaching happens before bind. If bind then throws, the new view remains a child of
      // parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up every required view under rootView in the order below. The first id that is not found
   * ends the lookup and raises NullPointerException naming that resource, e.g. "Missing required
   * view with ID: com.lorsadex.fezzeh:id/live_class_camera".
   */
  @NonNull
  public static LiveClassRoomBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    // Only the path that finds every view reaches the return inside the block, so the code after
    // the block runs solely on failure.
    missingId: {
      // id is set before each lookup, not after, so at any break it holds exactly the id that was
      // just tried.
      id = R.id.live_class_back;
      // The lookup's generic result is assigned to the declared type. A view with this id of an
      // incompatible class throws ClassCastException here rather than taking the missing-view
      // path.
      ImageButton liveClassBack = ViewBindings.findChildViewById(rootView, id);
      if (liveClassBack == null) {
        break missingId;
      }

      id = R.id.live_class_camera;
      AppCompatImageButton liveClassCamera = ViewBindings.findChildViewById(rootView, id);
      if (liveClassCamera == null) {
        break missingId;
      }

      id = R.id.live_class_chat_composer;
      LinearLayout liveClassChatComposer = ViewBindings.findChildViewById(rootView, id);
      if (liveClassChatComposer == null) {
        break missingId;
      }

      id = R.id.live_class_chat_control;
      AppCompatImageButton liveClassChatControl = ViewBindings.findChildViewById(rootView, id);
      if (liveClassChatControl == null) {
        break missingId;
      }

      id = R.id.live_class_chat_empty;
      TextView liveClassChatEmpty = ViewBindings.findChildViewById(rootView, id);
      if (liveClassChatEmpty == null) {
        break missingId;
      }

      id = R.id.live_class_chat_input;
      EditText liveClassChatInput = ViewBindings.findChildViewById(rootView, id);
      if (liveClassChatInput == null) {
        break missingId;
      }

      id = R.id.live_class_chat_list;
      RecyclerView liveClassChatList = ViewBindings.findChildViewById(rootView, id);
      if (liveClassChatList == null) {
        break missingId;
      }

      id = R.id.live_class_chat_notice;
      TextView liveClassChatNotice = ViewBindings.findChildViewById(rootView, id);
      if (liveClassChatNotice == null) {
        break missingId;
      }

      id = R.id.live_class_chat_send;
      ImageButton liveClassChatSend = ViewBindings.findChildViewById(rootView, id);
      if (liveClassChatSend == null) {
        break missingId;
      }

      id = R.id.live_class_employee_header;
      TextView liveClassEmployeeHeader = ViewBindings.findChildViewById(rootView, id);
      if (liveClassEmployeeHeader == null) {
        break missingId;
      }

      id = R.id.live_class_employee_list;
      LinearLayout liveClassEmployeeList = ViewBindings.findChildViewById(rootView, id);
      if (liveClassEmployeeList == null) {
        break missingId;
      }

      id = R.id.live_class_microphone;
      AppCompatImageButton liveClassMicrophone = ViewBindings.findChildViewById(rootView, id);
      if (liveClassMicrophone == null) {
        break missingId;
      }

      id = R.id.live_class_participants;
      TextView liveClassParticipants = ViewBindings.findChildViewById(rootView, id);
      if (liveClassParticipants == null) {
        break missingId;
      }

      id = R.id.live_class_record;
      AppCompatImageButton liveClassRecord = ViewBindings.findChildViewById(rootView, id);
      if (liveClassRecord == null) {
        break missingId;
      }

      id = R.id.live_class_roster_empty;
      TextView liveClassRosterEmpty = ViewBindings.findChildViewById(rootView, id);
      if (liveClassRosterEmpty == null) {
        break missingId;
      }

      id = R.id.live_class_roster_toggle;
      AppCompatImageButton liveClassRosterToggle = ViewBindings.findChildViewById(rootView, id);
      if (liveClassRosterToggle == null) {
        break missingId;
      }

      id = R.id.live_class_screen_container;
      FrameLayout liveClassScreenContainer = ViewBindings.findChildViewById(rootView, id);
      if (liveClassScreenContainer == null) {
        break missingId;
      }

      id = R.id.live_class_screen_fullscreen;
      AppCompatImageButton liveClassScreenFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (liveClassScreenFullscreen == null) {
        break missingId;
      }

      id = R.id.live_class_screen_share;
      AppCompatImageButton liveClassScreenShare = ViewBindings.findChildViewById(rootView, id);
      if (liveClassScreenShare == null) {
        break missingId;
      }

      // Lookups run in this fixed order, which decides the reported id when several are absent.
      // With both live_class_sidebar and live_class_title missing, the message names
      // live_class_sidebar because it is tried first.
      id = R.id.live_class_sidebar;
      MaterialCardView liveClassSidebar = ViewBindings.findChildViewById(rootView, id);
      if (liveClassSidebar == null) {
        break missingId;
      }

      id = R.id.live_class_speaker;
      AppCompatImageButton liveClassSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (liveClassSpeaker == null) {
        break missingId;
      }

      id = R.id.live_class_stage_card;
      MaterialCardView liveClassStageCard = ViewBindings.findChildViewById(rootView, id);
      if (liveClassStageCard == null) {
        break missingId;
      }

      id = R.id.live_class_teacher_header;
      TextView liveClassTeacherHeader = ViewBindings.findChildViewById(rootView, id);
      if (liveClassTeacherHeader == null) {
        break missingId;
      }

      id = R.id.live_class_teacher_list;
      LinearLayout liveClassTeacherList = ViewBindings.findChildViewById(rootView, id);
      if (liveClassTeacherList == null) {
        break missingId;
      }

      id = R.id.live_class_title;
      TextView liveClassTitle = ViewBindings.findChildViewById(rootView, id);
      if (liveClassTitle == null) {
        break missingId;
      }

      id = R.id.live_class_unknown_header;
      TextView liveClassUnknownHeader = ViewBindings.findChildViewById(rootView, id);
      if (liveClassUnknownHeader == null) {
        break missingId;
      }

      id = R.id.live_class_unknown_list;
      LinearLayout liveClassUnknownList = ViewBindings.findChildViewById(rootView, id);
      if (liveClassUnknownList == null) {
        break missingId;
      }

      id = R.id.live_class_unknown_section;
      LinearLayout liveClassUnknownSection = ViewBindings.findChildViewById(rootView, id);
      if (liveClassUnknownSection == null) {
        break missingId;
      }

      id = R.id.live_class_user_header;
      TextView liveClassUserHeader = ViewBindings.findChildViewById(rootView, id);
      if (liveClassUserHeader == null) {
        break missingId;
      }

      id = R.id.live_class_user_list;
      LinearLayout liveClassUserList = ViewBindings.findChildViewById(rootView, id);
      if (liveClassUserList == null) {
        break missingId;
      }

      // rootView is cast only here, after all thirty lookups. A tree that has every id but whose
      // root is not a LinearLayout fails with ClassCastException, not the missing-view exception.
      return new LiveClassRoomBinding((LinearLayout) rootView, liveClassBack, liveClassCamera,
          liveClassChatComposer, liveClassChatControl, liveClassChatEmpty, liveClassChatInput,
          liveClassChatList, liveClassChatNotice, liveClassChatSend, liveClassEmployeeHeader,
          liveClassEmployeeList, liveClassMicrophone, liveClassParticipants, liveClassRecord,
          liveClassRosterEmpty, liveClassRosterToggle, liveClassScreenContainer,
          liveClassScreenFullscreen, liveClassScreenShare, liveClassSidebar, liveClassSpeaker,
          liveClassStageCard, liveClassTeacherHeader, liveClassTeacherList, liveClassTitle,
          liveClassUnknownHeader, liveClassUnknownList, liveClassUnknownSection,
          liveClassUserHeader, liveClassUserList);
    }
    // Reached only through a break. getResourceName turns the integer id into its
    // package:type/name form and throws Resources.NotFoundException itself if these resources do
    // not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing has been constructed yet, so a caller never receives a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
