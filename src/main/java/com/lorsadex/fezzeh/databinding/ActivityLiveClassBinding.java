/*
 * Gives typed access to the root frame of the live-class layout, which exposes no child views;
 * inflate builds the hierarchy and bind only checks and casts the root.
 */
package com.lorsadex.fezzeh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lorsadex.fezzeh.R;

/**
 * A view binding class for the layout {@code activity_live_class.xml}.
 * Provides type-safe access to all views with an {@code android:id} in the layout.
 */
public final class ActivityLiveClassBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ActivityLiveClassBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLiveClassBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveClassBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the parent's layout parameters without attaching; attachToParent true adds the
    // view afterwards and so needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_live_class, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLiveClassBinding bind(@NonNull View rootView) {
    // With no children to look up, this null check is the only validation; a root that is not a
    // FrameLayout fails on the cast with ClassCastException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ActivityLiveClassBinding((FrameLayout) rootView);
  }
}
