/*
 * Binds item_chat_you, a LinearLayout root with two TextViews, and exposes that root both through
 * getRoot and as lytParent. bind takes lytParent by casting the root, then finds text_content and
 * text_time by id, throwing a NullPointerException that names the first one absent. inflate
 * creates the layout and passes its root to bind.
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

import com.lorsadex.fezzeh.R;

public final class ItemChatYouBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Refers to the same object as the root returned by getRoot.
   */
  @NonNull
  public final LinearLayout lytParent;

  @NonNull
  public final TextView textContent;

  @NonNull
  public final TextView textTime;

  private ItemChatYouBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout lytParent,
      @NonNull TextView textContent, @NonNull TextView textTime) {
    this.rootView = rootView;
    this.lytParent = lytParent;
    this.textContent = textContent;
    this.textTime = textTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatYouBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatYouBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The item root is returned rather than parent because attachToRoot is false. A true
    // attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.item_chat_you, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatYouBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      // Casting first means a root that is not a LinearLayout fails with ClassCastException before
      // either TextView is looked up. lytParent itself is never looked up by id.
      LinearLayout lytParent = (LinearLayout) rootView;

      // With both children absent, only text_content is named, since the search stops at the first
      // null.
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

      return new ItemChatYouBinding((LinearLayout) rootView, lytParent, textContent, textTime);
    }
    // id names the first child not found, for example com.lorsadex.fezzeh:id/text_time.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
