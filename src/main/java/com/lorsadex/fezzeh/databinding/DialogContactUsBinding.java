/*
 * Wraps the contact-us dialog layout so callers reach its nine named child views through final
 * fields instead of repeated lookups. Callers either inflate the layout, which then hands the new
 * root to bind, or pass an already inflated root straight to bind. bind looks up each child in a
 * fixed order, and the private constructor runs only once every lookup has succeeded, so every
 * field of a built object is non-null. A missing child aborts with a NullPointerException naming
 * that child's resource, and a root that is not a RelativeLayout fails the cast with a
 * ClassCastException.
 */
package com.lorsadex.fezzeh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorsadex.fezzeh.R;

public final class DialogContactUsBinding implements ViewBinding {
  /**
   * The inflated layout root; getRoot returns this object so callers can hand the whole dialog
   * view to a window or parent.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView addImage;

  @NonNull
  public final Button btnContactUs;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final ImageView imageContactUs;

  @NonNull
  public final RelativeLayout lytContactUs;

  @NonNull
  public final LinearLayout lytImageBox;

  @NonNull
  public final ProgressBar progressBarContactUs;

  @NonNull
  public final TextInputEditText textContactUs;

  @NonNull
  public final TextInputLayout textQues;

  /**
   * Only bind calls this, after checking every argument for null, which is what backs the NonNull
   * markers on the public fields.
   */
  private DialogContactUsBinding(@NonNull RelativeLayout rootView, @NonNull TextView addImage,
      @NonNull Button btnContactUs, @NonNull FloatingActionButton fab,
      @NonNull ImageView imageContactUs, @NonNull RelativeLayout lytContactUs,
      @NonNull LinearLayout lytImageBox, @NonNull ProgressBar progressBarContactUs,
      @NonNull TextInputEditText textContactUs, @NonNull TextInputLayout textQues) {
    this.rootView = rootView;
    this.addImage = addImage;
    this.btnContactUs = btnContactUs;
    this.fab = fab;
    this.imageContactUs = imageContactUs;
    this.lytContactUs = lytContactUs;
    this.lytImageBox = lytImageBox;
    this.progressBarContactUs = progressBarContactUs;
    this.textContactUs = textContactUs;
    this.textQues = textQues;
  }

  @NonNull
  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogContactUsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogContactUsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent but false lets the inflater build layout params from the parent while
    // returning the layout's own root rather than the parent, which bind needs, and attaching is
    // then done by hand. When attachToParent is true, parent must be non-null because addView is
    // called on it.
    View root = inflater.inflate(R.layout.dialog_contact_us, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogContactUsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Lookups run in field order, so when several views are missing only the first is reported;
    // for example, with both fab and text_ques absent the message names fab.
    missingId: {
      id = R.id.add_image;
      TextView addImage = ViewBindings.findChildViewById(rootView, id);
      if (addImage == null) {
        break missingId;
      }

      id = R.id.btn_contact_us;
      Button btnContactUs = ViewBindings.findChildViewById(rootView, id);
      if (btnContactUs == null) {
        break missingId;
      }

      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.image_contact_us;
      ImageView imageContactUs = ViewBindings.findChildViewById(rootView, id);
      if (imageContactUs == null) {
        break missingId;
      }

      id = R.id.lyt_contact_us;
      RelativeLayout lytContactUs = ViewBindings.findChildViewById(rootView, id);
      if (lytContactUs == null) {
        break missingId;
      }

      id = R.id.lyt_image_box;
      LinearLayout lytImageBox = ViewBindings.findChildViewById(rootView, id);
      if (lytImageBox == null) {
        break missingId;
      }

      id = R.id.progressBar_contact_us;
      ProgressBar progressBarContactUs = ViewBindings.findChildViewById(rootView, id);
      if (progressBarContactUs == null) {
        break missingId;
      }

      id = R.id.text_contact_us;
      TextInputEditText textContactUs = ViewBindings.findChildViewById(rootView, id);
      if (textContactUs == null) {
        break missingId;
      }

      id = R.id.text_ques;
      TextInputLayout textQues = ViewBindings.findChildViewById(rootView, id);
      if (textQues == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a RelativeLayout, and it is reached only after
      // all nine lookups succeed.
      return new DialogContactUsBinding((RelativeLayout) rootView, addImage, btnContactUs, fab,
          imageContactUs, lytContactUs, lytImageBox, progressBarContactUs, textContactUs, textQues);
    }
    // id still holds the failed lookup, so the message names that view's resource, e.g.
    // "com.lorsadex.fezzeh:id/fab".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
