/*
 * Binds the activity_answering layout to typed fields for its root and five required children.
 * inflate builds the view tree and hands it to bind, which looks each child up by id in a fixed
 * order. bind returns a binding holding them all, or throws with the name of the first id not
 * found.
 */
package com.lorsadex.fezzeh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.lorsadex.fezzeh.R;

public final class ActivityAnsweringBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout appbarAnswering;

  @NonNull
  public final LinearLayout progressBarAnswering;

  @NonNull
  public final RecyclerView recyclerViewAnswering;

  @NonNull
  public final View shadowTabs;

  @NonNull
  public final TabLayout tabLayoutAnswering;

  private ActivityAnsweringBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppBarLayout appbarAnswering, @NonNull LinearLayout progressBarAnswering,
      @NonNull RecyclerView recyclerViewAnswering, @NonNull View shadowTabs,
      @NonNull TabLayout tabLayoutAnswering) {
    this.rootView = rootView;
    this.appbarAnswering = appbarAnswering;
    this.progressBarAnswering = progressBarAnswering;
    this.recyclerViewAnswering = recyclerViewAnswering;
    this.shadowTabs = shadowTabs;
    this.tabLayoutAnswering = tabLayoutAnswering;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAnsweringBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAnsweringBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false, so the parent supplies layout params without attaching; when
    // attachToParent is true, parent must be non-null or addView fails.
    View root = inflater.inflate(R.layout.activity_answering, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind is the only place that checks that every child exists.
    return bind(root);
  }

  @NonNull
  public static ActivityAnsweringBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its id.
    int id;
    // break missingId skips the constructor and lands on the error path with id still holding the
    // lookup that failed.
    missingId: {
      id = R.id.appbar_answering;
      // A lookup returns null when no view below rootView has the id; a view with the id but of
      // another type fails with ClassCastException at this assignment instead.
      AppBarLayout appbarAnswering = ViewBindings.findChildViewById(rootView, id);
      if (appbarAnswering == null) {
        break missingId;
      }

      id = R.id.progressBar_answering;
      LinearLayout progressBarAnswering = ViewBindings.findChildViewById(rootView, id);
      if (progressBarAnswering == null) {
        break missingId;
      }

      id = R.id.recyclerViewAnswering;
      RecyclerView recyclerViewAnswering = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewAnswering == null) {
        break missingId;
      }

      id = R.id.shadow_tabs;
      View shadowTabs = ViewBindings.findChildViewById(rootView, id);
      if (shadowTabs == null) {
        break missingId;
      }

      id = R.id.tab_layout_answering;
      TabLayout tabLayoutAnswering = ViewBindings.findChildViewById(rootView, id);
      if (tabLayoutAnswering == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout, otherwise ClassCastException
      // is thrown.
      return new ActivityAnsweringBinding((ConstraintLayout) rootView, appbarAnswering,
          progressBarAnswering, recyclerViewAnswering, shadowTabs, tabLayoutAnswering);
    }
    // Gives the full name, e.g. "com.lorsadex.fezzeh:id/shadow_tabs", for a clearer error message.
    String missingId = rootView.getResources().getResourceName(id);
    // Missing views fail fast here instead of surfacing later as null fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
