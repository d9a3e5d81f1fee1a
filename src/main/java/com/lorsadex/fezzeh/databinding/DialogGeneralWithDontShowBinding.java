/*
 * Wraps the general dialog variant that adds a checkbox, binding its OK button, checkbox, message
 * and title to final fields. inflate produces the card root and passes it to bind, which looks the
 * four children up in a fixed order and constructs the binding only when every one is found. The
 * first missing child ends the lookup with a NullPointerException naming its resource. The card
 * root is cast only at the very end, after all lookups.
 */
package com.lorsadex.fezzeh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.lorsadex.fezzeh.R;

public final class DialogGeneralWithDontShowBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnOk;

  @NonNull
  public final CheckBox chkDontShow;

  @NonNull
  public final TextView dialogMessageDS;

  @NonNull
  public final TextView dialogTitleDS;

  private DialogGeneralWithDontShowBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnOk, @NonNull CheckBox chkDontShow,
      @NonNull TextView dialogMessageDS, @NonNull TextView dialogTitleDS) {
    this.rootView = rootView;
    this.btnOk = btnOk;
    this.chkDontShow = chkDontShow;
    this.dialogMessageDS = dialogMessageDS;
    this.dialogTitleDS = dialogTitleDS;
  }

  @NonNull
  @Override
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGeneralWithDontShowBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and nothing attached, so the returned root is not yet in any
    // view hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGeneralWithDontShowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached keeps root as the card itself for bind; when attachToParent is true,
    // parent must not be null.
    View root = inflater.inflate(R.layout.dialog_general_with_dont_show, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGeneralWithDontShowBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Uses the same R.id.btn_ok as the plain general dialog; the lookup is scoped to the views
      // under this root, so the two layouts do not interfere.
      id = R.id.btn_ok;
      MaterialButton btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.chk_dont_show;
      CheckBox chkDontShow = ViewBindings.findChildViewById(rootView, id);
      if (chkDontShow == null) {
        break missingId;
      }

      id = R.id.dialogMessageDS;
      TextView dialogMessageDS = ViewBindings.findChildViewById(rootView, id);
      if (dialogMessageDS == null) {
        break missingId;
      }

      id = R.id.dialogTitleDS;
      TextView dialogTitleDS = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitleDS == null) {
        break missingId;
      }

      return new DialogGeneralWithDontShowBinding((MaterialCardView) rootView, btnOk, chkDontShow,
          dialogMessageDS, dialogTitleDS);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
