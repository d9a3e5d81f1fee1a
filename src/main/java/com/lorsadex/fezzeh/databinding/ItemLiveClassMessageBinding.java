/*
 * Binds item_live_class_message, whose MaterialCardView root is also exposed as
 * liveClassMessageCard, together with three TextViews for sender, text and time. inflate creates
 * the layout and calls bind. bind casts the root first, then looks up the three TextViews by id
 * and throws a NullPointerException naming the first one absent. Each field is final and set once.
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

public final class ItemLiveClassMessageBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Holds the same object as the private root field returned by getRoot.
   */
  @NonNull
  public final MaterialCardView liveClassMessageCard;

  @NonNull
  public final TextView liveClassMessageSender;

  @NonNull
  public final TextView liveClassMessageText;

  @NonNull
  public final TextView liveClassMessageTime;

  private ItemLiveClassMessageBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView liveClassMessageCard,
      @NonNull TextView liveClassMessageSender, @NonNull TextView liveClassMessageText,
      @NonNull TextView liveClassMessageTime) {
    this.rootView = rootView;
    this.liveClassMessageCard = liveClassMessageCard;
    this.liveClassMessageSender = liveClassMessageSender;
    this.liveClassMessageText = liveClassMessageText;
    this.liveClassMessageTime = liveClassMessageTime;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the card has no container layout params until it is added
   * somewhere.
   */
  @NonNull
  public static ItemLiveClassMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLiveClassMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the card itself, which bind then casts. Attaching
    // happens below only when requested, and then parent must be non-null.
    View root = inflater.inflate(R.layout.item_live_class_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLiveClassMessageBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      // The card is the root, so it is cast rather than searched for. A root of any other type
      // throws ClassCastException here, before any TextView lookup.
      MaterialCardView liveClassMessageCard = (MaterialCardView) rootView;

      // If live_class_message_sender and live_class_message_time are both absent, the exception
      // names live_class_message_sender, because the time lookup is never reached.
      id = R.id.live_class_message_sender;
      TextView liveClassMessageSender = ViewBindings.findChildViewById(rootView, id);
      if (liveClassMessageSender == null) {
        break missingId;
      }

      id = R.id.live_class_message_text;
      TextView liveClassMessageText = ViewBindings.findChildViewById(rootView, id);
      if (liveClassMessageText == null) {
        break missingId;
      }

      id = R.id.live_class_message_time;
      TextView liveClassMessageTime = ViewBindings.findChildViewById(rootView, id);
      if (liveClassMessageTime == null) {
        break missingId;
      }

      // Reached only with all three TextViews found, so every @NonNull field holds a real view.
      return new ItemLiveClassMessageBinding((MaterialCardView) rootView, liveClassMessageCard,
          liveClassMessageSender, liveClassMessageText, liveClassMessageTime);
    }
    // id names the first child not found, for example
    // com.lorsadex.fezzeh:id/live_class_message_sender.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
