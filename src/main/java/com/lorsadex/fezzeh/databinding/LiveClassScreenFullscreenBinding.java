/*
 * Binds the five views of the live_class_screen_fullscreen layout, whose root is a FrameLayout, to
 * typed fields. inflate builds the layout and passes its root to bind. bind looks up each id in
 * turn and either builds the object with all five or throws naming the first one absent.
 */
package com.lorsadex.fezzeh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorsadex.fezzeh.R;

public final class LiveClassScreenFullscreenBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout liveClassFullscreenControls;

  @NonNull
  public final AppCompatImageButton liveClassFullscreenExit;

  @NonNull
  public final AppCompatImageButton liveClassFullscreenQuality;

  /**
   * Typed as plain View, so the layout may use any view class for this id and bind cannot fail on
   * its type.
   */
  @NonNull
  public final View liveClassFullscreenTap;

  @NonNull
  public final FrameLayout liveClassFullscreenVideo;

  /**
   * The exit and quality parameters are both AppCompatImageButton and sit side by side. Swapping
   * them in the call from bind would compile and cross the two fields.
   */
  private LiveClassScreenFullscreenBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout liveClassFullscreenControls,
      @NonNull AppCompatImageButton liveClassFullscreenExit,
      @NonNull AppCompatImageButton liveClassFullscreenQuality,
      @NonNull View liveClassFullscreenTap, @NonNull FrameLayout liveClassFullscreenVideo) {
    this.rootView = rootView;
    this.liveClassFullscreenControls = liveClassFullscreenControls;
    this.liveClassFullscreenExit = liveClassFullscreenExit;
    this.liveClassFullscreenQuality = liveClassFullscreenQuality;
    this.liveClassFullscreenTap = liveClassFullscreenTap;
    this.liveClassFullscreenVideo = liveClassFullscreenVideo;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LiveClassScreenFullscreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LiveClassScreenFullscreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout's own FrameLayout root, which bind
    // casts. With true, inflate would return parent instead.
    View root = inflater.inflate(R.layout.live_class_screen_fullscreen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LiveClassScreenFullscreenBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    // Lookups run as controls, exit, quality, tap, video. With both exit and video missing, the
    // exception names live_class_fullscreen_exit.
    missingId: {
      id = R.id.live_class_fullscreen_controls;
      LinearLayout liveClassFullscreenControls = ViewBindings.findChildViewById(rootView, id);
      if (liveClassFullscreenControls == null) {
        break missingId;
      }

      id = R.id.live_class_fullscreen_exit;
      AppCompatImageButton liveClassFullscreenExit = ViewBindings.findChildViewById(rootView, id);
      if (liveClassFullscreenExit == null) {
        break missingId;
      }

      id = R.id.live_class_fullscreen_quality;
      AppCompatImageButton liveClassFullscreenQuality = ViewBindings.findChildViewById(rootView, id);
      if (liveClassFullscreenQuality == null) {
        break missingId;
      }

      id = R.id.live_class_fullscreen_tap;
      View liveClassFullscreenTap = ViewBindings.findChildViewById(rootView, id);
      if (liveClassFullscreenTap == null) {
        break missingId;
      }

      id = R.id.live_class_fullscreen_video;
      FrameLayout liveClassFullscreenVideo = ViewBindings.findChildViewById(rootView, id);
      if (liveClassFullscreenVideo == null) {
        break missingId;
      }

      // The FrameLayout cast comes only after all five lookups succeed, so a wrong root type
      // surfaces as ClassCastException here.
      return new LiveClassScreenFullscreenBinding((FrameLayout) rootView,
          liveClassFullscreenControls, liveClassFullscreenExit, liveClassFullscreenQuality,
          liveClassFullscreenTap, liveClassFullscreenVideo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
