/*
 * Binds the item_chat_file_you layout, a LinearLayout root, to six child views: two ImageViews, a
 * ProgressBar, a FrameLayout and two TextViews. inflate builds the layout and hands the root to
 * bind, and bind can also be called on an existing root. bind looks the children up by id in
 * declaration order and either returns a binding holding all of them or throws a
 * NullPointerException naming the first id absent. Unlike ItemChatFileMeBinding, it does not
 * require a me_is_seen view.
 */
package com.lorsadex.fezzeh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorsadex.fezzeh.R;

/**
 * Instances exist only through bind, since the constructor is private, and the fields never change
 * afterward.
 */
public final class ItemChatFileYouBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnDownload;

  @NonNull
  public final ImageView imgPreview;

  @NonNull
  public final ProgressBar progressCircle;

  @NonNull
  public final FrameLayout progressWrap;

  @NonNull
  public final TextView textTime;

  @NonNull
  public final TextView txtProgress;

  private ItemChatFileYouBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnDownload,
      @NonNull ImageView imgPreview, @NonNull ProgressBar progressCircle,
      @NonNull FrameLayout progressWrap, @NonNull TextView textTime,
      @NonNull TextView txtProgress) {
    this.rootView = rootView;
    this.btnDownload = btnDownload;
    this.imgPreview = imgPreview;
    this.progressCircle = progressCircle;
    this.progressWrap = progressWrap;
    this.textTime = textTime;
    this.txtProgress = txtProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root starts with no layout params from a container.
   */
  @NonNull
  public static ItemChatFileYouBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatFileYouBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag makes inflate return the item root, not parent, while parent still supplies
    // layout params. Attaching is done separately below.
    View root = inflater.inflate(R.layout.item_chat_file_you, parent, false);
    // A null parent with attachToParent true throws at parent.addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires a LinearLayout root holding all six ids. The cast to LinearLayout is applied only
   * once every lookup has passed.
   */
  @NonNull
  public static ItemChatFileYouBinding bind(@NonNull View rootView) {
    // A missing child breaks out with its id, which names it in the exception.
    int id;
    missingId: {
      // Checking stops at the first failure. For example, with progress_circle and text_time both
      // absent, only progress_circle is named.
      id = R.id.btn_download;
      ImageView btnDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnDownload == null) {
        break missingId;
      }

      id = R.id.img_preview;
      ImageView imgPreview = ViewBindings.findChildViewById(rootView, id);
      if (imgPreview == null) {
        break missingId;
      }

      id = R.id.progress_circle;
      ProgressBar progressCircle = ViewBindings.findChildViewById(rootView, id);
      if (progressCircle == null) {
        break missingId;
      }

      id = R.id.progress_wrap;
      FrameLayout progressWrap = ViewBindings.findChildViewById(rootView, id);
      if (progressWrap == null) {
        break missingId;
      }

      id = R.id.text_time;
      TextView textTime = ViewBindings.findChildViewById(rootView, id);
      if (textTime == null) {
        break missingId;
      }

      id = R.id.txt_progress;
      TextView txtProgress = ViewBindings.findChildViewById(rootView, id);
      if (txtProgress == null) {
        break missingId;
      }

      // All six locals are non-null here, because each null result breaks out before this return.
      return new ItemChatFileYouBinding((LinearLayout) rootView, btnDownload, imgPreview,
          progressCircle, progressWrap, textTime, txtProgress);
    }
    // id names the first child not found, for example com.lorsadex.fezzeh:id/progress_wrap.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
