/*
 * Binds the item_answering_user_question layout, a MaterialCardView root holding four TextViews.
 * The inflate overloads create the layout and pass its root to bind. bind finds the four children
 * by id in the order closed-at, status, submitted-at, topic. It then either returns a binding
 * holding them or throws a NullPointerException naming the first absent id.
 */
package com.lorsadex.fezzeh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.lorsadex.fezzeh.R;

/**
 * Built only through bind, because the constructor is private, and its four view fields are final.
 */
public final class ItemAnsweringUserQuestionBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView tvQuestionClosedAt;

  @NonNull
  public final TextView tvQuestionStatus;

  @NonNull
  public final TextView tvQuestionSubmittedAt;

  @NonNull
  public final TextView tvQuestionTopic;

  private ItemAnsweringUserQuestionBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView tvQuestionClosedAt, @NonNull TextView tvQuestionStatus,
      @NonNull TextView tvQuestionSubmittedAt, @NonNull TextView tvQuestionTopic) {
    this.rootView = rootView;
    this.tvQuestionClosedAt = tvQuestionClosedAt;
    this.tvQuestionStatus = tvQuestionStatus;
    this.tvQuestionSubmittedAt = tvQuestionSubmittedAt;
    this.tvQuestionTopic = tvQuestionTopic;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the card gets no layout params until it is added to a container.
   */
  @NonNull
  public static ItemAnsweringUserQuestionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAnsweringUserQuestionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the card rather than parent, while still using
    // parent for layout params. The card is added by hand below when the caller asks.
    View root = inflater.inflate(R.layout.item_answering_user_question, parent, false);
    // A true attachToParent with a null parent throws at parent.addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The MaterialCardView cast comes only after all four lookups succeed, so a root of another type
   * fails with ClassCastException rather than the missing-view exception.
   */
  @NonNull
  public static ItemAnsweringUserQuestionBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      // If both tv_question_closed_at and tv_question_topic are absent, only tv_question_closed_at
      // is reported, because checking stops at the first failure.
      id = R.id.tv_question_closed_at;
      TextView tvQuestionClosedAt = ViewBindings.findChildViewById(rootView, id);
      if (tvQuestionClosedAt == null) {
        break missingId;
      }

      id = R.id.tv_question_status;
      TextView tvQuestionStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvQuestionStatus == null) {
        break missingId;
      }

      id = R.id.tv_question_submitted_at;
      TextView tvQuestionSubmittedAt = ViewBindings.findChildViewById(rootView, id);
      if (tvQuestionSubmittedAt == null) {
        break missingId;
      }

      id = R.id.tv_question_topic;
      TextView tvQuestionTopic = ViewBindings.findChildViewById(rootView, id);
      if (tvQuestionTopic == null) {
        break missingId;
      }

      return new ItemAnsweringUserQuestionBinding((MaterialCardView) rootView, tvQuestionClosedAt,
          tvQuestionStatus, tvQuestionSubmittedAt, tvQuestionTopic);
    }
    // id holds the failing child here, for example com.lorsadex.fezzeh:id/tv_question_status.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
