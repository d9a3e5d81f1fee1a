/*
 * Binds the activity_answering_user_questions layout to typed fields for a LinearLayout root and
 * eight required children. inflate creates the tree and passes it to bind, which finds each child
 * by id in turn. bind returns a binding holding all of them, or throws naming the first id not
 * found. The binding holds only references to views and has no other state.
 */
package com.lorsadex.fezzeh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lorsadex.fezzeh.R;

/**
 * Built only through bind; the private constructor keeps every field non-null.
 */
public final class ActivityAnsweringUserQuestionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnNewQuestion;

  @NonNull
  public final MaterialButton btnQuestionsRetry;

  @NonNull
  public final LinearLayout questionsLoading;

  @NonNull
  public final LinearLayout questionsStatePanel;

  @NonNull
  public final RecyclerView recyclerQuestions;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvQuestionsState;

  @NonNull
  public final TextView tvQuestionsTitle;

  /**
   * Receives views already looked up and null-checked by bind.
   */
  private ActivityAnsweringUserQuestionsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnNewQuestion, @NonNull MaterialButton btnQuestionsRetry,
      @NonNull LinearLayout questionsLoading, @NonNull LinearLayout questionsStatePanel,
      @NonNull RecyclerView recyclerQuestions, @NonNull Toolbar toolbar,
      @NonNull TextView tvQuestionsState, @NonNull TextView tvQuestionsTitle) {
    this.rootView = rootView;
    this.btnNewQuestion = btnNewQuestion;
    this.btnQuestionsRetry = btnQuestionsRetry;
    this.questionsLoading = questionsLoading;
    this.questionsStatePanel = questionsStatePanel;
    this.recyclerQuestions = recyclerQuestions;
    this.toolbar = toolbar;
    this.tvQuestionsState = tvQuestionsState;
    this.tvQuestionsTitle = tvQuestionsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout root that bind cast and stored.
    return rootView;
  }

  @NonNull
  public static ActivityAnsweringUserQuestionsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's XML layout params have no parent to resolve against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAnsweringUserQuestionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and calling addView below yields the parent's layout params without
    // double attaching; parent must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.activity_answering_user_questions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind supplies the check that all eight children are present.
    return bind(root);
  }

  @NonNull
  public static ActivityAnsweringUserQuestionsBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its id.
    int id;
    // Any failed lookup breaks to the code after this block, where id still names the view that
    // was not found.
    missingId: {
      id = R.id.btn_new_question;
      // findChildViewById returns null when no view below rootView has the id; a wrong view type
      // fails with ClassCastException at this assignment.
      MaterialButton btnNewQuestion = ViewBindings.findChildViewById(rootView, id);
      if (btnNewQuestion == null) {
        break missingId;
      }

      id = R.id.btn_questions_retry;
      MaterialButton btnQuestionsRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnQuestionsRetry == null) {
        break missingId;
      }

      id = R.id.questions_loading;
      LinearLayout questionsLoading = ViewBindings.findChildViewById(rootView, id);
      if (questionsLoading == null) {
        break missingId;
      }

      id = R.id.questions_state_panel;
      LinearLayout questionsStatePanel = ViewBindings.findChildViewById(rootView, id);
      if (questionsStatePanel == null) {
        break missingId;
      }

      id = R.id.recycler_questions;
      RecyclerView recyclerQuestions = ViewBindings.findChildViewById(rootView, id);
      if (recyclerQuestions == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // The toolbar lookup follows the same rule; it is the sixth of the eight checks.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_questions_state;
      TextView tvQuestionsState = ViewBindings.findChildViewById(rootView, id);
      if (tvQuestionsState == null) {
        break missingId;
      }

      id = R.id.tv_questions_title;
      TextView tvQuestionsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvQuestionsTitle == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; any other root type throws ClassCastException.
      return new ActivityAnsweringUserQuestionsBinding((LinearLayout) rootView, btnNewQuestion,
          btnQuestionsRetry, questionsLoading, questionsStatePanel, recyclerQuestions, toolbar,
          tvQuestionsState, tvQuestionsTitle);
    }
    // Turns the numeric id into a readable name, e.g. "com.lorsadex.fezzeh:id/recycler_questions",
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The thrown message names the missing id, so a mismatch between layout and binding shows up
    // on first bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
