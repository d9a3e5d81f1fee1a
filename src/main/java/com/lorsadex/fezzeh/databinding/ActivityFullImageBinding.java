/*
 * Wraps an inflated full-image screen so callers reach a back button, a save button, a zoomable
 * SubsamplingScaleImageView and the root frame as typed fields. Both inflate overloads end in
 * bind, which looks up each required child and throws at the first one it cannot find. Only when
 * all are found does the private constructor store them, so every field of a built binding is
 * non-null and belongs to one hierarchy.
 */
package com.lorsadex.fezzeh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.lorsadex.fezzeh.R;

/**
 * A view binding class for the layout {@code activity_full_image.xml}.
 * Provides type-safe access to all views with an {@code android:id} in the layout.
 */
public final class ActivityFullImageBinding implements ViewBinding {
  /**
   * Root of the inflated hierarchy, returned by getRoot; rootPreview holds this same object.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnSave;

  @NonNull
  public final SubsamplingScaleImageView imgFull;

  @NonNull
  public final FrameLayout rootPreview;

  private ActivityFullImageBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnBack,
      @NonNull ImageView btnSave, @NonNull SubsamplingScaleImageView imgFull,
      @NonNull FrameLayout rootPreview) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSave = btnSave;
    this.imgFull = imgFull;
    this.rootPreview = rootPreview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFullImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFullImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false lets parent supply layout parameters without attaching; the view is added
    // below only on request, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_full_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFullImageBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_save;
      ImageView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.img_full;
      SubsamplingScaleImageView imgFull = ViewBindings.findChildViewById(rootView, id);
      if (imgFull == null) {
        break missingId;
      }

      // No lookup happens here: the root itself, cast to FrameLayout, becomes rootPreview, so id
      // keeps the last looked-up value and a root of another type fails with ClassCastException.
      FrameLayout rootPreview = (FrameLayout) rootView;

      return new ActivityFullImageBinding((FrameLayout) rootView, btnBack, btnSave, imgFull,
          rootPreview);
    }
    // id still holds the value set before the failed lookup, so if btn_back is found but btn_save
    // is not, the message names the btn_save resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
