/*
 * Binds a layout rooted at a LinearLayout that holds a title text, a RadioGroup and a confirm
 * MaterialButton. inflate builds the hierarchy and passes it to bind, which looks up the three ids
 * in order and throws at the first missing one. Only the group is bound, not anything inside it,
 * so callers work with its children through groupAnsweringSubjects.
 */
package com.lorsadex.fezzeh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lorsadex.fezzeh.R;

/**
 * A view binding class for the layout {@code answeringsubjects.xml}.
 * Provides type-safe access to all views with an {@code android:id} in the layout.
 */
public final class AnsweringsubjectsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnConfirmAnsweringSubject;

  /**
   * A RadioGroup; the selection state lives on this group rather than on separate fields of the
   * binding.
   */
  @NonNull
  public final RadioGroup groupAnsweringSubjects;

  @NonNull
  public final TextView txtAnsweringSubjectsTitle;

  /**
   * Stores the three views as given with no checks, so it is only called after bind has found all
   * of them.
   */
  private AnsweringsubjectsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnConfirmAnsweringSubject,
      @NonNull RadioGroup groupAnsweringSubjects,
      @NonNull TextView txtAnsweringSubjectsTitle) {
    this.rootView = rootView;
    this.btnConfirmAnsweringSubject = btnConfirmAnsweringSubject;
    this.groupAnsweringSubjects = groupAnsweringSubjects;
    this.txtAnsweringSubjectsTitle = txtAnsweringSubjectsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AnsweringsubjectsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AnsweringsubjectsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the parent's layout parameters without attaching; attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.answeringsubjects, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AnsweringsubjectsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookup order is button, group, title, so a layout missing both the group and the title
      // reports group_answering_subjects only.
      id = R.id.btn_confirm_answering_subject;
      MaterialButton btnConfirmAnsweringSubject = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmAnsweringSubject == null) {
        break missingId;
      }

      id = R.id.group_answering_subjects;
      RadioGroup groupAnsweringSubjects = ViewBindings.findChildViewById(rootView, id);
      if (groupAnsweringSubjects == null) {
        break missingId;
      }

      id = R.id.txt_answering_subjects_title;
      TextView txtAnsweringSubjectsTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtAnsweringSubjectsTitle == null) {
        break missingId;
      }

      // The root is cast only after all three lookups, so a root that is not a LinearLayout fails
      // here with ClassCastException even when every child was found.
      return new AnsweringsubjectsBinding((LinearLayout) rootView, btnConfirmAnsweringSubject,
          groupAnsweringSubjects, txtAnsweringSubjectsTitle);
    }
    // id still holds the value assigned just before the failed lookup, which getResourceName turns
    // into the resource name shown in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
