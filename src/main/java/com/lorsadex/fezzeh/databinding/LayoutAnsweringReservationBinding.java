/*
 * Binds the eight views of layout_answering_reservation, three MaterialButtons, a CardView, a
 * ProgressBar and three TextViews, to public final fields of one holder. The two inflate overloads
 * inflate the layout without letting the inflater attach it, optionally add it to a parent, and
 * pass the root to bind. bind checks each id in declaration order, casts the root to LinearLayout
 * and returns the holder only when all eight views exist. The first missing id ends the method
 * with a NullPointerException carrying its resource name.
 */
package com.lorsadex.fezzeh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lorsadex.fezzeh.R;

public final class LayoutAnsweringReservationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnNotReadyAnswering;

  @NonNull
  public final MaterialButton btnReserveAnswering;

  @NonNull
  public final MaterialButton btnSelectAnsweringTopic;

  @NonNull
  public final CardView cardAnsweringReservation;

  @NonNull
  public final ProgressBar progressReserveAnswering;

  @NonNull
  public final TextView txtAnsweringReservationHint;

  @NonNull
  public final TextView txtAnsweringReservationInfo;

  @NonNull
  public final TextView txtAnsweringReservationTimer;

  /**
   * Takes the views in the same order as the lookups in bind and only stores them; it does no
   * checks of its own and relies on bind for non-null values.
   */
  private LayoutAnsweringReservationBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnNotReadyAnswering,
      @NonNull MaterialButton btnReserveAnswering,
      @NonNull MaterialButton btnSelectAnsweringTopic,
      @NonNull CardView cardAnsweringReservation,
      @NonNull ProgressBar progressReserveAnswering,
      @NonNull TextView txtAnsweringReservationHint,
      @NonNull TextView txtAnsweringReservationInfo,
      @NonNull TextView txtAnsweringReservationTimer) {
    this.rootView = rootView;
    this.btnNotReadyAnswering = btnNotReadyAnswering;
    this.btnReserveAnswering = btnReserveAnswering;
    this.btnSelectAnsweringTopic = btnSelectAnsweringTopic;
    this.cardAnsweringReservation = cardAnsweringReservation;
    this.progressReserveAnswering = progressReserveAnswering;
    this.txtAnsweringReservationHint = txtAnsweringReservationHint;
    this.txtAnsweringReservationInfo = txtAnsweringReservationInfo;
    this.txtAnsweringReservationTimer = txtAnsweringReservationTimer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAnsweringReservationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAnsweringReservationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With a non-null parent the inflater can apply the root's XML layout attributes; with null,
    // as from the one-argument inflate, those attributes are dropped.
    View root = inflater.inflate(R.layout.layout_answering_reservation, parent, false);
    // Adding the view here, not in the inflater, keeps the return value the layout root in both
    // cases; true with a null parent would throw.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAnsweringReservationBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out with the id of the missing view still in "id".
    int id;
    missingId: {
      id = R.id.btn_not_ready_answering;
      MaterialButton btnNotReadyAnswering = ViewBindings.findChildViewById(rootView, id);
      if (btnNotReadyAnswering == null) {
        break missingId;
      }

      id = R.id.btn_reserve_answering;
      MaterialButton btnReserveAnswering = ViewBindings.findChildViewById(rootView, id);
      if (btnReserveAnswering == null) {
        break missingId;
      }

      id = R.id.btn_select_answering_topic;
      MaterialButton btnSelectAnsweringTopic = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAnsweringTopic == null) {
        break missingId;
      }

      id = R.id.card_answering_reservation;
      CardView cardAnsweringReservation = ViewBindings.findChildViewById(rootView, id);
      if (cardAnsweringReservation == null) {
        break missingId;
      }

      id = R.id.progress_reserve_answering;
      ProgressBar progressReserveAnswering = ViewBindings.findChildViewById(rootView, id);
      if (progressReserveAnswering == null) {
        break missingId;
      }

      id = R.id.txt_answering_reservation_hint;
      TextView txtAnsweringReservationHint = ViewBindings.findChildViewById(rootView, id);
      if (txtAnsweringReservationHint == null) {
        break missingId;
      }

      id = R.id.txt_answering_reservation_info;
      TextView txtAnsweringReservationInfo = ViewBindings.findChildViewById(rootView, id);
      if (txtAnsweringReservationInfo == null) {
        break missingId;
      }

      // Last of eight lookups: reaching the constructor means none of the eight ids came back
      // null. For example, if only txt_answering_reservation_timer is missing, seven lookups
      // succeed and the exception names this one.
      id = R.id.txt_answering_reservation_timer;
      TextView txtAnsweringReservationTimer = ViewBindings.findChildViewById(rootView, id);
      if (txtAnsweringReservationTimer == null) {
        break missingId;
      }

      // The root cast fails with ClassCastException if bind is handed a view that is not a
      // LinearLayout, even when all eight children are found.
      return new LayoutAnsweringReservationBinding((LinearLayout) rootView, btnNotReadyAnswering,
          btnReserveAnswering, btnSelectAnsweringTopic, cardAnsweringReservation,
          progressReserveAnswering, txtAnsweringReservationHint, txtAnsweringReservationInfo,
          txtAnsweringReservationTimer);
    }
    // getResourceName yields the full package:type/entry form for the message, not only the entry
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
