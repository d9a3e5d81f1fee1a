/*
 * Binds the main layout rooted at a RelativeLayout: an app bar, a nested scroll view, linear
 * groups, a floating action button, title texts and an included sites section exposed through its
 * own FragmentSitesBinding. bind checks twelve child ids in a fixed order and throws at the first
 * missing one, while container is taken from the root itself without a lookup. The nested binding
 * is built from the included view before navigation_bar is looked up, so FragmentSitesBinding.bind
 * runs in the middle of this sequence.
 */
package com.lorsadex.fezzeh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorsadex.fezzeh.R;

/**
 * A view binding class for the layout {@code activity_main.xml}.
 * Provides type-safe access to all views with an {@code android:id} in the layout.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout account;

  @NonNull
  public final AppBarLayout appbarHome;

  /**
   * Same object as getRoot(); no id lookup is done for it.
   */
  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final FloatingActionButton home;

  /**
   * Typed as plain View, so only View methods are available through this field without a cast.
   */
  @NonNull
  public final View homeViNav;

  /**
   * A binding of the included layout rather than a view; the included root is reachable through
   * lytSites.getRoot(), which the ViewBinding interface provides.
   */
  @NonNull
  public final FragmentSitesBinding lytSites;

  @NonNull
  public final LinearLayout navigationBar;

  @NonNull
  public final NestedScrollView nestedScrollView;

  @NonNull
  public final LinearLayout progressBarSubjectsList;

  @NonNull
  public final LinearLayout progressBarWbSites;

  @NonNull
  public final LinearLayout sites;

  @NonNull
  public final TextView tvAccountTitle;

  @NonNull
  public final TextView tvSitesTitle;

  /**
   * Stores the views as given; the nested binding arrives already built, so this constructor
   * touches none of its fields.
   */
  private ActivityMainBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout account,
      @NonNull AppBarLayout appbarHome, @NonNull RelativeLayout container,
      @NonNull FloatingActionButton home, @NonNull View homeViNav,
      @NonNull FragmentSitesBinding lytSites, @NonNull LinearLayout navigationBar,
      @NonNull NestedScrollView nestedScrollView, @NonNull LinearLayout progressBarSubjectsList,
      @NonNull LinearLayout progressBarWbSites, @NonNull LinearLayout sites,
      @NonNull TextView tvAccountTitle, @NonNull TextView tvSitesTitle) {
    this.rootView = rootView;
    this.account = account;
    this.appbarHome = appbarHome;
    this.container = container;
    this.home = home;
    this.homeViNav = homeViNav;
    this.lytSites = lytSites;
    this.navigationBar = navigationBar;
    this.nestedScrollView = nestedScrollView;
    this.progressBarSubjectsList = progressBarSubjectsList;
    this.progressBarWbSites = progressBarWbSites;
    this.sites = sites;
    this.tvAccountTitle = tvAccountTitle;
    this.tvSitesTitle = tvSitesTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the parent's layout parameters without attaching; attachToParent true needs a
    // non-null parent for the addView call below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.account;
      LinearLayout account = ViewBindings.findChildViewById(rootView, id);
      if (account == null) {
        break missingId;
      }

      id = R.id.appbar_home;
      AppBarLayout appbarHome = ViewBindings.findChildViewById(rootView, id);
      if (appbarHome == null) {
        break missingId;
      }

      // No id is assigned here, so if a later lookup fails the message names that later view,
      // never the container.
      RelativeLayout container = (RelativeLayout) rootView;

      id = R.id.home;
      FloatingActionButton home = ViewBindings.findChildViewById(rootView, id);
      if (home == null) {
        break missingId;
      }

      id = R.id.home_vi_nav;
      View homeViNav = ViewBindings.findChildViewById(rootView, id);
      if (homeViNav == null) {
        break missingId;
      }

      id = R.id.lyt_sites;
      // Looked up as a plain View; its typed children are reached only after the next line wraps
      // it.
      View lytSites = ViewBindings.findChildViewById(rootView, id);
      if (lytSites == null) {
        break missingId;
      }
      // Runs before the navigation_bar check, so anything FragmentSitesBinding.bind throws
      // surfaces ahead of a missing-id error for any of the seven views after it.
      FragmentSitesBinding binding_lytSites = FragmentSitesBinding.bind(lytSites);

      id = R.id.navigation_bar;
      LinearLayout navigationBar = ViewBindings.findChildViewById(rootView, id);
      if (navigationBar == null) {
        break missingId;
      }

      id = R.id.nested_scroll_view;
      NestedScrollView nestedScrollView = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollView == null) {
        break missingId;
      }

      id = R.id.progressBar_Subjects_List;
      LinearLayout progressBarSubjectsList = ViewBindings.findChildViewById(rootView, id);
      if (progressBarSubjectsList == null) {
        break missingId;
      }

      id = R.id.progressBar_wb_sites;
      LinearLayout progressBarWbSites = ViewBindings.findChildViewById(rootView, id);
      if (progressBarWbSites == null) {
        break missingId;
      }

      id = R.id.sites;
      LinearLayout sites = ViewBindings.findChildViewById(rootView, id);
      if (sites == null) {
        break missingId;
      }

      id = R.id.tv_account_title;
      TextView tvAccountTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountTitle == null) {
        break missingId;
      }

      id = R.id.tv_sites_title;
      TextView tvSitesTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSitesTitle == null) {
        break missingId;
      }

      // The root is cast here and also above for container, so a root that is not a RelativeLayout
      // fails at that earlier cast before home is looked up.
      return new ActivityMainBinding((RelativeLayout) rootView, account, appbarHome, container,
          home, homeViNav, binding_lytSites, navigationBar, nestedScrollView,
          progressBarSubjectsList, progressBarWbSites, sites, tvAccountTitle, tvSitesTitle);
    }
    // id holds the last value assigned before the break, for example R.id.sites when everything up
    // to progressBar_wb_sites was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
