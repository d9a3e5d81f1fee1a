/*
 * Binds the live exam layout: several text views, a circular image, a queue card, two
 * RecyclerViews, an EditText with send and attach images, a back ImageButton, a toolbar and
 * progress views, all under a FrameLayout root. inflate creates the hierarchy and hands it to
 * bind, which checks sixteen ids in a fixed order and stops at the first one not found. Only when
 * all sixteen are present does the private constructor store them, so every public field is
 * non-null and bound to the same hierarchy for the life of the binding.
 */
package com.lorsadex.fezzeh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.lorsadex.fezzeh.R;
import com.mikhaellopez.circularimageview.CircularImageView;

/**
 * A view binding class for the layout {@code activity_live_exam.xml}.
 * Provides type-safe access to all views with an {@code android:id} in the layout.
 */
public final class ActivityLiveExamBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView NameProfessor;

  @NonNull
  public final TextView StatusSupport;

  @NonNull
  public final LinearLayout answeringContainer;

  @NonNull
  public final ImageView attachFile;

  @NonNull
  public final ImageView btnSend;

  @NonNull
  public final MaterialCardView cardQueue;

  /**
   * CircularImageView comes from a separate library, so the view under the image id must be of
   * that type or a subclass.
   */
  @NonNull
  public final CircularImageView image;

  /**
   * Typed ImageButton; because findChildViewById returns whatever type the assignment asks for, a
   * different widget under lyt_back fails with ClassCastException at that assignment in bind, not
   * with the missing-view error.
   */
  @NonNull
  public final ImageButton lytBack;

  /**
   * A LinearLayout, not a progress widget; the same type check applies at its lookup.
   */
  @NonNull
  public final LinearLayout progressBarAnsweringTalabe;

  @NonNull
  public final CircularProgressIndicator progressUpload;

  /**
   * recyclerView and recyclerViewUsers are separate lists found by separate ids, so exchanging
   * those ids in the layout would exchange the fields without any error.
   */
  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final RecyclerView recyclerViewUsers;

  @NonNull
  public final EditText textContent;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView txtConnectionState;

  @NonNull
  public final TextView txtQueue;

  /**
   * Takes the views in the same order bind finds them and performs no checks itself, so it is only
   * reached after every lookup has succeeded.
   */
  private ActivityLiveExamBinding(@NonNull FrameLayout rootView, @NonNull TextView NameProfessor,
      @NonNull TextView StatusSupport, @NonNull LinearLayout answeringContainer,
      @NonNull ImageView attachFile, @NonNull ImageView btnSend,
      @NonNull MaterialCardView cardQueue, @NonNull CircularImageView image,
      @NonNull ImageButton lytBack, @NonNull LinearLayout progressBarAnsweringTalabe,
      @NonNull CircularProgressIndicator progressUpload, @NonNull RecyclerView recyclerView,
      @NonNull RecyclerView recyclerViewUsers, @NonNull EditText textContent,
      @NonNull Toolbar toolbar, @NonNull TextView txtConnectionState,
      @NonNull TextView txtQueue) {
    this.rootView = rootView;
    this.NameProfessor = NameProfessor;
    this.StatusSupport = StatusSupport;
    this.answeringContainer = answeringContainer;
    this.attachFile = attachFile;
    this.btnSend = btnSend;
    this.cardQueue = cardQueue;
    this.image = image;
    this.lytBack = lytBack;
    this.progressBarAnsweringTalabe = progressBarAnsweringTalabe;
    this.progressUpload = progressUpload;
    this.recyclerView = recyclerView;
    this.recyclerViewUsers = recyclerViewUsers;
    this.textContent = textContent;
    this.toolbar = toolbar;
    this.txtConnectionState = txtConnectionState;
    this.txtQueue = txtQueue;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLiveExamBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveExamBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the parent's layout parameters without attaching; with attachToParent true the
    // parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.activity_live_exam, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLiveExamBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookup order decides which id is reported when several are missing: with both toolbar and
      // txtQueue absent, only toolbar is named because the block is left there.
      id = R.id.NameProfessor;
      TextView NameProfessor = ViewBindings.findChildViewById(rootView, id);
      if (NameProfessor == null) {
        break missingId;
      }

      id = R.id.StatusSupport;
      TextView StatusSupport = ViewBindings.findChildViewById(rootView, id);
      if (StatusSupport == null) {
        break missingId;
      }

      id = R.id.answering_container;
      LinearLayout answeringContainer = ViewBindings.findChildViewById(rootView, id);
      if (answeringContainer == null) {
        break missingId;
      }

      id = R.id.attach_file;
      ImageView attachFile = ViewBindings.findChildViewById(rootView, id);
      if (attachFile == null) {
        break missingId;
      }

      id = R.id.btn_send;
      ImageView btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.cardQueue;
      MaterialCardView cardQueue = ViewBindings.findChildViewById(rootView, id);
      if (cardQueue == null) {
        break missingId;
      }

      id = R.id.image;
      CircularImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.lyt_back;
      ImageButton lytBack = ViewBindings.findChildViewById(rootView, id);
      if (lytBack == null) {
        break missingId;
      }

      id = R.id.progressBar_answering_talabe;
      LinearLayout progressBarAnsweringTalabe = ViewBindings.findChildViewById(rootView, id);
      if (progressBarAnsweringTalabe == null) {
        break missingId;
      }

      id = R.id.progress_upload;
      CircularProgressIndicator progressUpload = ViewBindings.findChildViewById(rootView, id);
      if (progressUpload == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.recyclerViewUsers;
      RecyclerView recyclerViewUsers = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewUsers == null) {
        break missingId;
      }

      id = R.id.text_content;
      EditText textContent = ViewBindings.findChildViewById(rootView, id);
      if (textContent == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.txt_connection_state;
      TextView txtConnectionState = ViewBindings.findChildViewById(rootView, id);
      if (txtConnectionState == null) {
        break missingId;
      }

      id = R.id.txtQueue;
      TextView txtQueue = ViewBindings.findChildViewById(rootView, id);
      if (txtQueue == null) {
        break missingId;
      }

      // The root is cast only here, after all lookups, so a root that is not a FrameLayout raises
      // ClassCastException even though every child was found.
      return new ActivityLiveExamBinding((FrameLayout) rootView, NameProfessor, StatusSupport,
          answeringContainer, attachFile, btnSend, cardQueue, image, lytBack,
          progressBarAnsweringTalabe, progressUpload, recyclerView, recyclerViewUsers, textContent,
          toolbar, txtConnectionState, txtQueue);
    }
    // getResourceName turns the numeric id into its full resource name for the message; id here
    // always comes from one of the R.id values assigned above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
