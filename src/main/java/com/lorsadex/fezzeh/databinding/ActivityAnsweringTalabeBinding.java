/*
 * Binds the activity_answering_talabe layout to typed fields for a FrameLayout root and fifteen
 * required children. inflate creates the tree and passes it to bind, which looks the children up
 * one by one in a fixed order. Either every child is found and handed to the private constructor,
 * or bind throws naming the id that failed first. Fields are final and set once, so a binding
 * always reflects the tree it was built from.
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
 * Instances come only from bind, because the constructor is private.
 */
public final class ActivityAnsweringTalabeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView NameSupport;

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

  @NonNull
  public final CircularImageView image;

  @NonNull
  public final ImageButton lytBack;

  @NonNull
  public final LinearLayout progressBarAnsweringTalabe;

  @NonNull
  public final CircularProgressIndicator progressUpload;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final EditText textContent;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView txtConnectionState;

  @NonNull
  public final TextView txtQueue;

  /**
   * Takes every view already found and checked by bind; it does no lookups itself.
   */
  private ActivityAnsweringTalabeBinding(@NonNull FrameLayout rootView,
      @NonNull TextView NameSupport, @NonNull TextView StatusSupport,
      @NonNull LinearLayout answeringContainer, @NonNull ImageView attachFile,
      @NonNull ImageView btnSend, @NonNull MaterialCardView cardQueue,
      @NonNull CircularImageView image, @NonNull ImageButton lytBack,
      @NonNull LinearLayout progressBarAnsweringTalabe,
      @NonNull CircularProgressIndicator progressUpload, @NonNull RecyclerView recyclerView,
      @NonNull EditText textContent, @NonNull Toolbar toolbar, @NonNull TextView txtConnectionState,
      @NonNull TextView txtQueue) {
    this.rootView = rootView;
    this.NameSupport = NameSupport;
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
    this.textContent = textContent;
    this.toolbar = toolbar;
    this.txtConnectionState = txtConnectionState;
    this.txtQueue = txtQueue;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same FrameLayout that bind received, cast to its layout type.
    return rootView;
  }

  @NonNull
  public static ActivityAnsweringTalabeBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout params from the XML are not applied against any
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAnsweringTalabeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to inflate; the root is added by hand instead, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_answering_talabe, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Returns through bind, so a layout missing any required child throws here.
    return bind(root);
  }

  @NonNull
  public static ActivityAnsweringTalabeBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its id.
    int id;
    // Each failed lookup breaks out of this block with id holding the failing resource, so only
    // that one id is reported even if others are missing too.
    missingId: {
      id = R.id.NameSupport;
      // Lookups return null when no view below rootView has the id.
      TextView NameSupport = ViewBindings.findChildViewById(rootView, id);
      if (NameSupport == null) {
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
      // The result type comes from the assignment, so a view with this id but of another class
      // throws ClassCastException rather than taking the missing-id path.
      MaterialCardView cardQueue = ViewBindings.findChildViewById(rootView, id);
      if (cardQueue == null) {
        break missingId;
      }

      id = R.id.image;
      // Same rule for the third-party CircularImageView type: the id must belong to that class in
      // the layout.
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
      // CircularProgressIndicator comes from the Material library; the cast at this assignment
      // enforces that type.
      CircularProgressIndicator progressUpload = ViewBindings.findChildViewById(rootView, id);
      if (progressUpload == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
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
      // The last lookup; reaching past it means all fifteen views were found.
      TextView txtQueue = ViewBindings.findChildViewById(rootView, id);
      if (txtQueue == null) {
        break missingId;
      }

      // The cast requires a FrameLayout root; a layout with another root type throws
      // ClassCastException here.
      return new ActivityAnsweringTalabeBinding((FrameLayout) rootView, NameSupport, StatusSupport,
          answeringContainer, attachFile, btnSend, cardQueue, image, lytBack,
          progressBarAnsweringTalabe, progressUpload, recyclerView, textContent, toolbar,
          txtConnectionState, txtQueue);
    }
    // id still holds the value that failed, e.g. "com.lorsadex.fezzeh:id/txtQueue" when only the
    // last lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is thrown with the resource name appended, so the failing id is
    // readable in the stack trace.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
