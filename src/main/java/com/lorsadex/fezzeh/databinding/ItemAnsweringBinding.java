/*
 * Holds typed references to the views of the item_answering layout, whose root is a
 * MaterialCardView. Either inflate overload builds the layout and passes its root to bind, and a
 * caller holding an already inflated root can call bind directly. bind looks up fifteen child
 * views by id in a fixed order and stops at the first one it cannot find, throwing a
 * NullPointerException that names it. If all fifteen are found, it stores them in public final
 * fields, so after bind returns each field refers to a view in the same tree that getRoot returns.
 */
package com.lorsadex.fezzeh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.lorsadex.fezzeh.R;

/**
 * Instances come only from bind, since the constructor is private, and no field is reassigned
 * after construction.
 */
public final class ItemAnsweringBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it as a MaterialCardView rather than
   * the plain View that ViewBinding declares.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView answeringCount;

  @NonNull
  public final TextView answeringCountText;

  @NonNull
  public final TextView answeringDate;

  @NonNull
  public final TextView answeringDateText;

  @NonNull
  public final TextView answeringRemainingCount;

  @NonNull
  public final TextView answeringRemainingCountText;

  @NonNull
  public final TextView answeringTime;

  @NonNull
  public final TextView answeringTimeText;

  @NonNull
  public final ExtendedFloatingActionButton btnItemAnswering;

  @NonNull
  public final ExtendedFloatingActionButton btnItemEnterAnswering;

  @NonNull
  public final RelativeLayout lytItemAnswering;

  @NonNull
  public final LinearLayout lytParent;

  /**
   * Typed as LinearLayout, so ProgressBar methods are not available through it; the ProgressBar in
   * this layout is progressBarItemAnswering.
   */
  @NonNull
  public final LinearLayout progressBarAnswering;

  @NonNull
  public final ProgressBar progressBarItemAnswering;

  @NonNull
  public final TextView txtCapacityFull;

  /**
   * Stores the views that bind has already found and checks nothing itself, so non-null fields
   * depend on bind being the only caller.
   */
  private ItemAnsweringBinding(@NonNull MaterialCardView rootView, @NonNull TextView answeringCount,
      @NonNull TextView answeringCountText, @NonNull TextView answeringDate,
      @NonNull TextView answeringDateText, @NonNull TextView answeringRemainingCount,
      @NonNull TextView answeringRemainingCountText, @NonNull TextView answeringTime,
      @NonNull TextView answeringTimeText, @NonNull ExtendedFloatingActionButton btnItemAnswering,
      @NonNull ExtendedFloatingActionButton btnItemEnterAnswering,
      @NonNull RelativeLayout lytItemAnswering, @NonNull LinearLayout lytParent,
      @NonNull LinearLayout progressBarAnswering, @NonNull ProgressBar progressBarItemAnswering,
      @NonNull TextView txtCapacityFull) {
    this.rootView = rootView;
    this.answeringCount = answeringCount;
    this.answeringCountText = answeringCountText;
    this.answeringDate = answeringDate;
    this.answeringDateText = answeringDateText;
    this.answeringRemainingCount = answeringRemainingCount;
    this.answeringRemainingCountText = answeringRemainingCountText;
    this.answeringTime = answeringTime;
    this.answeringTimeText = answeringTimeText;
    this.btnItemAnswering = btnItemAnswering;
    this.btnItemEnterAnswering = btnItemEnterAnswering;
    this.lytItemAnswering = lytItemAnswering;
    this.lytParent = lytParent;
    this.progressBarAnswering = progressBarAnswering;
    this.progressBarItemAnswering = progressBarItemAnswering;
    this.txtCapacityFull = txtCapacityFull;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container until something
   * adds it to one.
   */
  @NonNull
  public static ItemAnsweringBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because parent.addView is called on it
   * directly.
   */
  @NonNull
  public static ItemAnsweringBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater take layout params from parent
    // without attaching yet, and it returns the item root itself. With attachToRoot true it would
    // return parent instead, and bind would then look for the card's children under the wrong
    // view.
    View root = inflater.inflate(R.layout.item_answering, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a MaterialCardView containing all fifteen ids below. The cast happens only
   * after every lookup succeeds, so a root of another type that has all the children fails with
   * ClassCastException instead.
   */
  @NonNull
  public static ItemAnsweringBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      // The lookup order decides which id is reported when several are absent. For example, if
      // both answering_date and txt_capacity_full are missing, the message names answering_date
      // and txt_capacity_full is never checked.
      id = R.id.answering_count;
      TextView answeringCount = ViewBindings.findChildViewById(rootView, id);
      if (answeringCount == null) {
        break missingId;
      }

      id = R.id.answering_count_text;
      TextView answeringCountText = ViewBindings.findChildViewById(rootView, id);
      if (answeringCountText == null) {
        break missingId;
      }

      id = R.id.answering_date;
      TextView answeringDate = ViewBindings.findChildViewById(rootView, id);
      if (answeringDate == null) {
        break missingId;
      }

      id = R.id.answering_date_text;
      TextView answeringDateText = ViewBindings.findChildViewById(rootView, id);
      if (answeringDateText == null) {
        break missingId;
      }

      id = R.id.answering_remaining_count;
      TextView answeringRemainingCount = ViewBindings.findChildViewById(rootView, id);
      if (answeringRemainingCount == null) {
        break missingId;
      }

      id = R.id.answering_remaining_count_text;
      TextView answeringRemainingCountText = ViewBindings.findChildViewById(rootView, id);
      if (answeringRemainingCountText == null) {
        break missingId;
      }

      id = R.id.answering_time;
      TextView answeringTime = ViewBindings.findChildViewById(rootView, id);
      if (answeringTime == null) {
        break missingId;
      }

      id = R.id.answering_time_text;
      TextView answeringTimeText = ViewBindings.findChildViewById(rootView, id);
      if (answeringTimeText == null) {
        break missingId;
      }

      id = R.id.btn_item_answering;
      ExtendedFloatingActionButton btnItemAnswering = ViewBindings.findChildViewById(rootView, id);
      if (btnItemAnswering == null) {
        break missingId;
      }

      id = R.id.btn_item_enter_answering;
      ExtendedFloatingActionButton btnItemEnterAnswering = ViewBindings.findChildViewById(rootView, id);
      if (btnItemEnterAnswering == null) {
        break missingId;
      }

      id = R.id.lyt_item_answering;
      RelativeLayout lytItemAnswering = ViewBindings.findChildViewById(rootView, id);
      if (lytItemAnswering == null) {
        break missingId;
      }

      id = R.id.lyt_parent;
      LinearLayout lytParent = ViewBindings.findChildViewById(rootView, id);
      if (lytParent == null) {
        break missingId;
      }

      id = R.id.progressBar_answering;
      LinearLayout progressBarAnswering = ViewBindings.findChildViewById(rootView, id);
      if (progressBarAnswering == null) {
        break missingId;
      }

      id = R.id.progressBar_item_answering;
      ProgressBar progressBarItemAnswering = ViewBindings.findChildViewById(rootView, id);
      if (progressBarItemAnswering == null) {
        break missingId;
      }

      id = R.id.txt_capacity_full;
      TextView txtCapacityFull = ViewBindings.findChildViewById(rootView, id);
      if (txtCapacityFull == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups returned non-null, so every field the constructor
      // sets is non-null, matching the @NonNull annotations.
      return new ItemAnsweringBinding((MaterialCardView) rootView, answeringCount,
          answeringCountText, answeringDate, answeringDateText, answeringRemainingCount,
          answeringRemainingCountText, answeringTime, answeringTimeText, btnItemAnswering,
          btnItemEnterAnswering, lytItemAnswering, lytParent, progressBarAnswering,
          progressBarItemAnswering, txtCapacityFull);
    }
    // Reached only by a break. id still holds the child that was not found, and getResourceName
    // turns it into a full name such as com.lorsadex.fezzeh:id/answering_count.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, rather than returning null, keeps the @NonNull return type of bind and both
    // inflate overloads true.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
