/*
 * Binds the single text view of the live_class_screen_loading layout, whose root is a
 * LinearLayout, so callers reach it as a field.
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

public final class LiveClassScreenLoadingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView liveClassScreenLoadingText;

  private LiveClassScreenLoadingBinding(@NonNull LinearLayout rootView,
      @NonNull TextView liveClassScreenLoadingText) {
    this.rootView = rootView;
    this.liveClassScreenLoadingText = liveClassScreenLoadingText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LiveClassScreenLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LiveClassScreenLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must be non-null, since addView is called on it before
    // bind runs.
    View root = inflater.inflate(R.layout.live_class_screen_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LiveClassScreenLoadingBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    // With one lookup, every failure reports live_class_screen_loading_text.
    missingId: {
      id = R.id.live_class_screen_loading_text;
      TextView liveClassScreenLoadingText = ViewBindings.findChildViewById(rootView, id);
      if (liveClassScreenLoadingText == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException even when the
      // text view was found.
      return new LiveClassScreenLoadingBinding((LinearLayout) rootView, liveClassScreenLoadingText);
    }
    // The id is resolved against rootView's resources, so the message carries the resource name
    // rather than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
