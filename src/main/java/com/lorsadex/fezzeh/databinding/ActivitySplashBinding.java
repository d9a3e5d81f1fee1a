/*
 * Binds the splash layout under a RelativeLayout root, giving typed access to a subtitle text, a
 * retry button, a logo group and a large logo image. inflate hands the new hierarchy to bind,
 * which looks up four ids in order and throws at the first missing one. Only when all four are
 * found does the private constructor store them, so no field of a built binding is null.
 */
package com.lorsadex.fezzeh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorsadex.fezzeh.R;

/**
 * A view binding class for the layout {@code activity_splash.xml}.
 * Provides type-safe access to all views with an {@code android:id} in the layout.
 */
public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView LogoSubtitle;

  /**
   * Typed AppCompatButton, so the view under btn_retry must be that class or a subclass, or the
   * typed lookup in bind fails with ClassCastException.
   */
  @NonNull
  public final AppCompatButton btnRetry;

  /**
   * logo and logoBig are two separate views, a LinearLayout and an ImageView, found by different
   * ids.
   */
  @NonNull
  public final LinearLayout logo;

  @NonNull
  public final ImageView logoBig;

  private ActivitySplashBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView LogoSubtitle, @NonNull AppCompatButton btnRetry,
      @NonNull LinearLayout logo, @NonNull ImageView logoBig) {
    this.rootView = rootView;
    this.LogoSubtitle = LogoSubtitle;
    this.btnRetry = btnRetry;
    this.logo = logo;
    this.logoBig = logoBig;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the parent's layout parameters without attaching; attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.LogoSubtitle;
      TextView LogoSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (LogoSubtitle == null) {
        break missingId;
      }

      // id is reassigned before each lookup so a break leaves this value behind when btn_retry is
      // absent but LogoSubtitle was found.
      id = R.id.btn_retry;
      AppCompatButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.logo;
      LinearLayout logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.logo_big;
      ImageView logoBig = ViewBindings.findChildViewById(rootView, id);
      if (logoBig == null) {
        break missingId;
      }

      // The root is cast only after all four lookups, so a root that is not a RelativeLayout fails
      // here with ClassCastException rather than the missing-view error.
      return new ActivitySplashBinding((RelativeLayout) rootView, LogoSubtitle, btnRetry, logo,
          logoBig);
    }
    // The message names the first missing view in lookup order, for example logo_big when the
    // other three were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
