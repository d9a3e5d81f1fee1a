/*
 * Binds item_chat_me, a LinearLayout root holding an ImageView and two TextViews, and exposes the
 * root a second time as lytParent. inflate creates the layout and calls bind. bind takes lytParent
 * from the root itself, then looks up me_is_seen, text_content and text_time, throwing a
 * NullPointerException that names the first one absent.
 */
package com.lorsadex.fezzeh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorsadex.fezzeh.R;

public final class ItemChatMeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Refers to the same object as the root that getRoot returns.
   */
  @NonNull
  public final LinearLayout lytParent;

  @NonNull
  public final ImageView meIsSeen;

  @NonNull
  public final TextView textContent;

  @NonNull
  public final TextView textTime;

  private ItemChatMeBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout lytParent,
      @NonNull ImageView meIsSeen, @NonNull TextView textContent, @NonNull TextView textTime) {
    this.rootView = rootView;
    this.lytParent = lytParent;
    this.meIsSeen = meIsSeen;
    this.textContent = textContent;
    this.textTime = textTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatMeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatMeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view the item's own LinearLayout, which bind needs for
    // its cast. attachToParent true requires a non-null parent for the addView call.
    View root = inflater.inflate(R.layout.item_chat_me, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Here the root type is checked before any child lookup, because lytParent is cast from rootView
   * first.
   */
  @NonNull
  public static ItemChatMeBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      // lytParent is the root view itself, so it is cast rather than searched for and can never be
      // the id reported as missing. A root that is not a LinearLayout fails here with
      // ClassCastException, before any lookup.
      LinearLayout lytParent = (LinearLayout) rootView;

      // If me_is_seen and text_time are both absent, the exception names me_is_seen.
      id = R.id.me_is_seen;
      ImageView meIsSeen = ViewBindings.findChildViewById(rootView, id);
      if (meIsSeen == null) {
        break missingId;
      }

      id = R.id.text_content;
      TextView textContent = ViewBindings.findChildViewById(rootView, id);
      if (textContent == null) {
        break missingId;
      }

      id = R.id.text_time;
      TextView textTime = ViewBindings.findChildViewById(rootView, id);
      if (textTime == null) {
        break missingId;
      }

      // rootView is cast again for the root field, so rootView and lytParent end up holding the
      // same view.
      return new ItemChatMeBinding((LinearLayout) rootView, lytParent, meIsSeen, textContent,
          textTime);
    }
    // id names the first child not found, for example com.lorsadex.fezzeh:id/text_content.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
