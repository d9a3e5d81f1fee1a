/*
 * Binds layout_answering_feedback: three MaterialButtons, a ChatBubbleLayout and a TextView under
 * a LinearLayout root. Callers either inflate the layout through one of the inflate overloads or
 * hand an already inflated view to bind. Both paths run the same five id lookups in the order the
 * fields are declared, and the instance is built only after all five have succeeded. A missing
 * view produces a NullPointerException whose message carries that view's resource name.
 */
package com.lorsadex.fezzeh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lorsadex.fezzeh.R;
import com.lorsadex.fezzeh.widget.ChatBubbleLayout;

public final class LayoutAnsweringFeedbackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAnsweringFeedbackClarify;

  @NonNull
  public final MaterialButton btnAnsweringFeedbackComplete;

  @NonNull
  public final MaterialButton btnAnsweringFollowup;

  @NonNull
  public final ChatBubbleLayout bubbleAnsweringFeedback;

  @NonNull
  public final TextView txtAnsweringFeedback;

  private LayoutAnsweringFeedbackBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAnsweringFeedbackClarify,
      @NonNull MaterialButton btnAnsweringFeedbackComplete,
      @NonNull MaterialButton btnAnsweringFollowup,
      @NonNull ChatBubbleLayout bubbleAnsweringFeedback, @NonNull TextView txtAnsweringFeedback) {
    this.rootView = rootView;
    this.btnAnsweringFeedbackClarify = btnAnsweringFeedbackClarify;
    this.btnAnsweringFeedbackComplete = btnAnsweringFeedbackComplete;
    this.btnAnsweringFollowup = btnAnsweringFollowup;
    this.bubbleAnsweringFeedback = bubbleAnsweringFeedback;
    this.txtAnsweringFeedback = txtAnsweringFeedback;
  }

  /**
   * Returns the same root that bind received; no lookup happens here.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAnsweringFeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAnsweringFeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root; attaching
    // happens separately below, so the returned view is the inflated root.
    View root = inflater.inflate(R.layout.layout_answering_feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAnsweringFeedbackBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out with the id of the missing view still in "id".
    int id;
    missingId: {
      // Lookups run in declaration order, and the first failure breaks out so later ids are never
      // checked; only one missing view is reported per call.
      id = R.id.btn_answering_feedback_clarify;
      MaterialButton btnAnsweringFeedbackClarify = ViewBindings.findChildViewById(rootView, id);
      if (btnAnsweringFeedbackClarify == null) {
        break missingId;
      }

      id = R.id.btn_answering_feedback_complete;
      MaterialButton btnAnsweringFeedbackComplete = ViewBindings.findChildViewById(rootView, id);
      if (btnAnsweringFeedbackComplete == null) {
        break missingId;
      }

      id = R.id.btn_answering_followup;
      MaterialButton btnAnsweringFollowup = ViewBindings.findChildViewById(rootView, id);
      if (btnAnsweringFollowup == null) {
        break missingId;
      }

      // Looked up fourth, so its absence is reported only when the three buttons before it are
      // present.
      id = R.id.bubble_answering_feedback;
      ChatBubbleLayout bubbleAnsweringFeedback = ViewBindings.findChildViewById(rootView, id);
      if (bubbleAnsweringFeedback == null) {
        break missingId;
      }

      id = R.id.txt_answering_feedback;
      TextView txtAnsweringFeedback = ViewBindings.findChildViewById(rootView, id);
      if (txtAnsweringFeedback == null) {
        break missingId;
      }

      return new LayoutAnsweringFeedbackBinding((LinearLayout) rootView,
          btnAnsweringFeedbackClarify, btnAnsweringFeedbackComplete, btnAnsweringFollowup,
          bubbleAnsweringFeedback, txtAnsweringFeedback);
    }
    // getResourceName turns the integer id into its package:type/entry name for the message; this
    // line runs only after a break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
