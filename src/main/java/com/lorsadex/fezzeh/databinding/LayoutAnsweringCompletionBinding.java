/*
 * Binds the three views of layout_answering_completion, two MaterialButtons and a TextView, to
 * public final fields under a LinearLayout root. inflate inflates the layout and calls bind. bind
 * looks up each child by id in field order and either returns a fully populated instance or throws
 * a NullPointerException naming the first id it could not find.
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

import com.google.android.material.button.MaterialButton;
import com.lorsadex.fezzeh.R;

public final class LayoutAnsweringCompletionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnContinueAnsweringQuestion;

  @NonNull
  public final MaterialButton btnSubmitAnsweringQuestion;

  @NonNull
  public final TextView txtAnsweringCompletion;

  private LayoutAnsweringCompletionBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnContinueAnsweringQuestion,
      @NonNull MaterialButton btnSubmitAnsweringQuestion,
      @NonNull TextView txtAnsweringCompletion) {
    this.rootView = rootView;
    this.btnContinueAnsweringQuestion = btnContinueAnsweringQuestion;
    this.btnSubmitAnsweringQuestion = btnSubmitAnsweringQuestion;
    this.txtAnsweringCompletion = txtAnsweringCompletion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAnsweringCompletionBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent, so the root gets no layout params from a parent and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutAnsweringCompletionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_answering_completion, parent, false);
    if (attachToParent) {
      // Passing true with a null parent fails here with a NullPointerException, so attaching
      // requires a parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAnsweringCompletionBinding bind(@NonNull View rootView) {
    // A failed lookup breaks out with the id of the missing view still in "id".
    int id;
    missingId: {
      id = R.id.btn_continue_answering_question;
      // findChildViewById is generic, so its result takes the declared MaterialButton type; a view
      // with this id but another class fails with ClassCastException.
      MaterialButton btnContinueAnsweringQuestion = ViewBindings.findChildViewById(rootView, id);
      if (btnContinueAnsweringQuestion == null) {
        break missingId;
      }

      id = R.id.btn_submit_answering_question;
      MaterialButton btnSubmitAnsweringQuestion = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmitAnsweringQuestion == null) {
        break missingId;
      }

      id = R.id.txt_answering_completion;
      TextView txtAnsweringCompletion = ViewBindings.findChildViewById(rootView, id);
      if (txtAnsweringCompletion == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the given view is not a LinearLayout, even when
      // all children were found.
      return new LayoutAnsweringCompletionBinding((LinearLayout) rootView,
          btnContinueAnsweringQuestion, btnSubmitAnsweringQuestion, txtAnsweringCompletion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
