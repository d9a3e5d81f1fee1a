/*
 * Holds typed references to the views of the item_user_horizontal layout so callers avoid repeated
 * id lookups. Both inflate overloads end in bind, which finds each required child by id in a fixed
 * order, casts the root to LinearLayout and hands all of them to the private constructor. The
 * first missing child stops construction with a NullPointerException naming that resource.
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
import com.mikhaellopez.circularimageview.CircularImageView;

public final class ItemUserHorizontalBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View onlineIndicator;

  @NonNull
  public final CircularImageView userAvatar;

  @NonNull
  public final TextView userName;

  private ItemUserHorizontalBinding(@NonNull LinearLayout rootView,
      @NonNull View onlineIndicator, @NonNull CircularImageView userAvatar,
      @NonNull TextView userName) {
    this.rootView = rootView;
    this.onlineIndicator = onlineIndicator;
    this.userAvatar = userAvatar;
    this.userName = userName;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout, the type that bind casts the root to.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemUserHorizontalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemUserHorizontalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater, so it returns the layout root itself rather than
    // the parent; a given parent only supplies layout params for that root.
    View root = inflater.inflate(R.layout.item_user_horizontal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemUserHorizontalBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out with the id of the missing view still in "id".
    int id;
    missingId: {
      id = R.id.onlineIndicator;
      View onlineIndicator = ViewBindings.findChildViewById(rootView, id);
      if (onlineIndicator == null) {
        break missingId;
      }

      id = R.id.userAvatar;
      CircularImageView userAvatar = ViewBindings.findChildViewById(rootView, id);
      if (userAvatar == null) {
        break missingId;
      }

      id = R.id.userName;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      return new ItemUserHorizontalBinding((LinearLayout) rootView, onlineIndicator, userAvatar,
          userName);
    }
    // Example: if onlineIndicator is found but userAvatar is not, id still holds R.id.userAvatar
    // and the message ends with that view's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
