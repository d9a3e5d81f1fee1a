/*
 * Wraps the main list fragment layout, a CoordinatorLayout holding five floating action buttons,
 * and exposes each button plus the root as final fields. inflate builds the layout and passes its
 * root to bind. bind looks up the five buttons in turn and constructs the binding only when all
 * exist; otherwise it throws a NullPointerException with the first missing button's resource name.
 * lytHome is the root itself rather than a looked-up child.
 */
package com.lorsadex.fezzeh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorsadex.fezzeh.R;

public final class FragmentListMainBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FloatingActionButton btnCourseAddDrop;

  @NonNull
  public final FloatingActionButton btnCourseRegistration;

  @NonNull
  public final FloatingActionButton btnExamZoneKatbi;

  @NonNull
  public final FloatingActionButton btnExamZoneShafahi;

  @NonNull
  public final FloatingActionButton btnLiveQA;

  /**
   * Set from the root in bind, so it is the same view as rootView and as the one getRoot returns.
   */
  @NonNull
  public final CoordinatorLayout lytHome;

  private FragmentListMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton btnCourseAddDrop,
      @NonNull FloatingActionButton btnCourseRegistration,
      @NonNull FloatingActionButton btnExamZoneKatbi,
      @NonNull FloatingActionButton btnExamZoneShafahi,
      @NonNull FloatingActionButton btnLiveQA, @NonNull CoordinatorLayout lytHome) {
    this.rootView = rootView;
    this.btnCourseAddDrop = btnCourseAddDrop;
    this.btnCourseRegistration = btnCourseRegistration;
    this.btnExamZoneKatbi = btnExamZoneKatbi;
    this.btnExamZoneShafahi = btnExamZoneShafahi;
    this.btnLiveQA = btnLiveQA;
    this.lytHome = lytHome;
  }

  @NonNull
  @Override
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentListMainBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root is inflated standalone and left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentListMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation is unattached, so root is the CoordinatorLayout itself; with attachToParent true,
    // parent must be non-null for addView.
    View root = inflater.inflate(R.layout.fragment_list_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentListMainBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // When more than one button is missing, only the first in this order, starting with
    // btn_course_add_drop, appears in the exception.
    missingId: {
      id = R.id.btn_course_add_drop;
      FloatingActionButton btnCourseAddDrop = ViewBindings.findChildViewById(rootView, id);
      if (btnCourseAddDrop == null) {
        break missingId;
      }

      id = R.id.btn_course_registration;
      FloatingActionButton btnCourseRegistration = ViewBindings.findChildViewById(rootView, id);
      if (btnCourseRegistration == null) {
        break missingId;
      }

      id = R.id.btn_exam_zone_katbi;
      FloatingActionButton btnExamZoneKatbi = ViewBindings.findChildViewById(rootView, id);
      if (btnExamZoneKatbi == null) {
        break missingId;
      }

      id = R.id.btn_exam_zone_shafahi;
      FloatingActionButton btnExamZoneShafahi = ViewBindings.findChildViewById(rootView, id);
      if (btnExamZoneShafahi == null) {
        break missingId;
      }

      id = R.id.btnLiveQA;
      FloatingActionButton btnLiveQA = ViewBindings.findChildViewById(rootView, id);
      if (btnLiveQA == null) {
        break missingId;
      }

      // The cast runs only after all five lookups pass, so a root of another type surfaces here as
      // a ClassCastException rather than as a missing-view error.
      CoordinatorLayout lytHome = (CoordinatorLayout) rootView;

      // The cast repeats the one above, and the same object is passed twice, as the root and as
      // lytHome.
      return new FragmentListMainBinding((CoordinatorLayout) rootView, btnCourseAddDrop,
          btnCourseRegistration, btnExamZoneKatbi, btnExamZoneShafahi, btnLiveQA, lytHome);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
