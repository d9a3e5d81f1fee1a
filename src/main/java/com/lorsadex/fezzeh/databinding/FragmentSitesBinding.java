/*
 * Wraps the sites fragment layout, a CoordinatorLayout with an app bar, toolbar, tab layout,
 * progress bar, message text, a LinearLayout and four WebViews, exposing each as a final field.
 * inflate builds the layout and passes its root to bind. bind looks up ten children in order and
 * constructs the binding only when all of them exist. lytSites is the root itself, assigned by a
 * cast between the first and second lookups. A missing child stops bind with a
 * NullPointerException naming its resource.
 */
package com.lorsadex.fezzeh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.lorsadex.fezzeh.R;

public final class FragmentSitesBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appbarSites;

  /**
   * Filled from the root in bind, so it is the same view as rootView rather than a nested layout.
   */
  @NonNull
  public final CoordinatorLayout lytSites;

  @NonNull
  public final ProgressBar progressBarSite;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final Toolbar toolbarSites;

  @NonNull
  public final TextView txtMessageSites;

  @NonNull
  public final LinearLayout webContainer;

  @NonNull
  public final WebView webViewElu;

  @NonNull
  public final WebView webViewInfo;

  @NonNull
  public final WebView webViewKosar;

  @NonNull
  public final WebView webViewTalabe;

  private FragmentSitesBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appbarSites, @NonNull CoordinatorLayout lytSites,
      @NonNull ProgressBar progressBarSite, @NonNull TabLayout tabLayout,
      @NonNull Toolbar toolbarSites, @NonNull TextView txtMessageSites,
      @NonNull LinearLayout webContainer, @NonNull WebView webViewElu, @NonNull WebView webViewInfo,
      @NonNull WebView webViewKosar, @NonNull WebView webViewTalabe) {
    this.rootView = rootView;
    this.appbarSites = appbarSites;
    this.lytSites = lytSites;
    this.progressBarSite = progressBarSite;
    this.tabLayout = tabLayout;
    this.toolbarSites = toolbarSites;
    this.txtMessageSites = txtMessageSites;
    this.webContainer = webContainer;
    this.webViewElu = webViewElu;
    this.webViewInfo = webViewInfo;
    this.webViewKosar = webViewKosar;
    this.webViewTalabe = webViewTalabe;
  }

  @NonNull
  @Override
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSitesBinding inflate(@NonNull LayoutInflater inflater) {
    // Standalone inflation with no parent; nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSitesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Unattached inflation makes root the CoordinatorLayout itself; when attachToParent is true,
    // parent must be non-null for addView.
    View root = inflater.inflate(R.layout.fragment_sites, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSitesBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.appbar_sites;
      AppBarLayout appbarSites = ViewBindings.findChildViewById(rootView, id);
      if (appbarSites == null) {
        break missingId;
      }

      // The cast comes right after the app bar lookup, so a root that is not a CoordinatorLayout
      // throws ClassCastException before any later view is checked, but only if appbar_sites was
      // found.
      CoordinatorLayout lytSites = (CoordinatorLayout) rootView;

      id = R.id.progress_bar_site;
      ProgressBar progressBarSite = ViewBindings.findChildViewById(rootView, id);
      if (progressBarSite == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.toolbar_sites;
      Toolbar toolbarSites = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSites == null) {
        break missingId;
      }

      id = R.id.txt_message_sites;
      TextView txtMessageSites = ViewBindings.findChildViewById(rootView, id);
      if (txtMessageSites == null) {
        break missingId;
      }

      id = R.id.web_container;
      LinearLayout webContainer = ViewBindings.findChildViewById(rootView, id);
      if (webContainer == null) {
        break missingId;
      }

      // The four WebViews are checked last, so a layout missing both web_container and a WebView
      // reports web_container.
      id = R.id.web_view_elu;
      WebView webViewElu = ViewBindings.findChildViewById(rootView, id);
      if (webViewElu == null) {
        break missingId;
      }

      id = R.id.web_view_info;
      WebView webViewInfo = ViewBindings.findChildViewById(rootView, id);
      if (webViewInfo == null) {
        break missingId;
      }

      id = R.id.web_view_kosar;
      WebView webViewKosar = ViewBindings.findChildViewById(rootView, id);
      if (webViewKosar == null) {
        break missingId;
      }

      id = R.id.web_view_talabe;
      WebView webViewTalabe = ViewBindings.findChildViewById(rootView, id);
      if (webViewTalabe == null) {
        break missingId;
      }

      // All ten lookups succeeded; rootView is cast again for the root field and is also passed as
      // lytSites, so both hold the same object.
      return new FragmentSitesBinding((CoordinatorLayout) rootView, appbarSites, lytSites,
          progressBarSite, tabLayout, toolbarSites, txtMessageSites, webContainer, webViewElu,
          webViewInfo, webViewKosar, webViewTalabe);
    }
    // Turns the id of the failed lookup into its full resource name; for example, the message ends
    // in id/web_view_talabe when that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
