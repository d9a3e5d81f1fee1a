/*
 * Binds the progress bar and text view of the live_class_screen_quality_status layout to typed
 * fields under a LinearLayout root. inflate builds the layout and delegates to bind, which finds
 * both ids or throws naming the first absent one.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorsadex.fezzeh.R;

public final class LiveClassScreenQualityStatusBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * ProgressBar reference only. Its mode and values come from the layout and from whatever the
   * holder sets.
   */
  @NonNull
  public final ProgressBar liveClassQualityStatusProgress;

  @NonNull
  public final TextView liveClassQualityStatusText;

  private LiveClassScreenQualityStatusBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar liveClassQualityStatusProgress,
      @NonNull TextView liveClassQualityStatusText) {
    this.rootView = rootView;
    this.liveClassQualityStatusProgress = liveClassQualityStatusProgress;
    this.liveClassQualityStatusText = liveClassQualityStatusText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LiveClassScreenQualityStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LiveClassScreenQualityStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets LayoutInflater give the root LayoutParams of the parent's type.
    // attachToRoot false keeps the root itself as the return value.
    View root = inflater.inflate(R.layout.live_class_screen_quality_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LiveClassScreenQualityStatusBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    // The progress bar is tried first, so if both views are missing the message names
    // live_class_quality_status_progress.
    missingId: {
      id = R.id.live_class_quality_status_progress;
      ProgressBar liveClassQualityStatusProgress = ViewBindings.findChildViewById(rootView, id);
      if (liveClassQualityStatusProgress == null) {
        break missingId;
      }

      id = R.id.live_class_quality_status_text;
      TextView liveClassQualityStatusText = ViewBindings.findChildViewById(rootView, id);
      if (liveClassQualityStatusText == null) {
        break missingId;
      }

      // Reached only when both lookups returned views; the root is cast here, after them.
      return new LiveClassScreenQualityStatusBinding((LinearLayout) rootView,
          liveClassQualityStatusProgress, liveClassQualityStatusText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
