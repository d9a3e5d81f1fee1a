/*
 * Binds the two MaterialButtons and two TextViews of layout_answering_history_review to public
 * final fields, with the LinearLayout root kept private and exposed through getRoot. inflate
 * creates the view tree and delegates to bind. bind searches for each child by id and builds the
 * instance only when all four are present; otherwise it reports the first missing one by resource
 * name.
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

public final class LayoutAnsweringHistoryReviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is final and set once in the constructor, so a binding keeps pointing at the
   * same views for its lifetime.
   */
  @NonNull
  public final MaterialButton btnAnsweringHistoryCancel;

  @NonNull
  public final MaterialButton btnAnsweringHistoryContinue;

  @NonNull
  public final TextView txtAnsweringHistoryReview;

  @NonNull
  public final TextView txtAnsweringHistoryReviewResult;

  private LayoutAnsweringHistoryReviewBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAnsweringHistoryCancel,
      @NonNull MaterialButton btnAnsweringHistoryContinue,
      @NonNull TextView txtAnsweringHistoryReview,
      @NonNull TextView txtAnsweringHistoryReviewResult) {
    this.rootView = rootView;
    this.btnAnsweringHistoryCancel = btnAnsweringHistoryCancel;
    this.btnAnsweringHistoryContinue = btnAnsweringHistoryContinue;
    this.txtAnsweringHistoryReview = txtAnsweringHistoryReview;
    this.txtAnsweringHistoryReviewResult = txtAnsweringHistoryReviewResult;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAnsweringHistoryReviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflate(inflater, null, false): nothing is attached and no parent layout
    // params are applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAnsweringHistoryReviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always false here; with true the inflater would return the parent instead of the layout
    // root, and bind would receive the parent.
    View root = inflater.inflate(R.layout.layout_answering_history_review, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAnsweringHistoryReviewBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out with the id of the missing view still in "id".
    int id;
    missingId: {
      id = R.id.btn_answering_history_cancel;
      MaterialButton btnAnsweringHistoryCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnAnsweringHistoryCancel == null) {
        break missingId;
      }

      id = R.id.btn_answering_history_continue;
      MaterialButton btnAnsweringHistoryContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnAnsweringHistoryContinue == null) {
        break missingId;
      }

      id = R.id.txt_answering_history_review;
      TextView txtAnsweringHistoryReview = ViewBindings.findChildViewById(rootView, id);
      if (txtAnsweringHistoryReview == null) {
        break missingId;
      }

      // Checked last, so, for example, a layout lacking both this view and
      // btnAnsweringHistoryCancel is reported as missing btn_answering_history_cancel.
      id = R.id.txt_answering_history_review_result;
      TextView txtAnsweringHistoryReviewResult = ViewBindings.findChildViewById(rootView, id);
      if (txtAnsweringHistoryReviewResult == null) {
        break missingId;
      }

      return new LayoutAnsweringHistoryReviewBinding((LinearLayout) rootView,
          btnAnsweringHistoryCancel, btnAnsweringHistoryContinue, txtAnsweringHistoryReview,
          txtAnsweringHistoryReviewResult);
    }
    // Reached only through a break, with id set to the lookup that failed; the resource name, not
    // the raw integer, goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
