/*
 * Wraps the account fragment layout, holding its profile image, name, role and inventory texts,
 * version texts, a radio group with two radio buttons and the setting rows as final fields.
 * inflate builds the LinearLayout root and passes it to bind. bind looks up the children in a
 * fixed order and builds the binding only once all twelve lookups succeed. lytAccount is not
 * looked up but is the root itself, so it and getRoot refer to the same view. The first missing
 * child ends bind with a NullPointerException naming its resource.
 */
package com.lorsadex.fezzeh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorsadex.fezzeh.R;
import com.mikhaellopez.circularimageview.CircularImageView;

public final class FragmentAccountBinding implements ViewBinding {
  /**
   * Holds the same LinearLayout as lytAccount; getRoot returns this field.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dateVersion;

  @NonNull
  public final RadioGroup groupSettingAdobeOnline;

  @NonNull
  public final CircularImageView imageAccount;

  @NonNull
  public final TextView inventoryAccount;

  /**
   * Not a looked-up child: bind fills it with the root view, so this field can never be the cause
   * of a missing-view error.
   */
  @NonNull
  public final LinearLayout lytAccount;

  @NonNull
  public final TextView nameAcoount;

  @NonNull
  public final RadioButton rbSettingAdobeOnlineHorz;

  @NonNull
  public final RadioButton rbSettingAdobeOnlineVert;

  @NonNull
  public final TextView resultVersion;

  @NonNull
  public final TextView roleAccount;

  @NonNull
  public final LinearLayout settingAdobeOnline;

  @NonNull
  public final LinearLayout settingVersion;

  @NonNull
  public final TextView showVersion;

  private FragmentAccountBinding(@NonNull LinearLayout rootView, @NonNull TextView dateVersion,
      @NonNull RadioGroup groupSettingAdobeOnline, @NonNull CircularImageView imageAccount,
      @NonNull TextView inventoryAccount, @NonNull LinearLayout lytAccount,
      @NonNull TextView nameAcoount, @NonNull RadioButton rbSettingAdobeOnlineHorz,
      @NonNull RadioButton rbSettingAdobeOnlineVert, @NonNull TextView resultVersion,
      @NonNull TextView roleAccount, @NonNull LinearLayout settingAdobeOnline,
      @NonNull LinearLayout settingVersion, @NonNull TextView showVersion) {
    this.rootView = rootView;
    this.dateVersion = dateVersion;
    this.groupSettingAdobeOnline = groupSettingAdobeOnline;
    this.imageAccount = imageAccount;
    this.inventoryAccount = inventoryAccount;
    this.lytAccount = lytAccount;
    this.nameAcoount = nameAcoount;
    this.rbSettingAdobeOnlineHorz = rbSettingAdobeOnlineHorz;
    this.rbSettingAdobeOnlineVert = rbSettingAdobeOnlineVert;
    this.resultVersion = resultVersion;
    this.roleAccount = roleAccount;
    this.settingAdobeOnline = settingAdobeOnline;
    this.settingVersion = settingVersion;
    this.showVersion = showVersion;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The returned view is the fragment's LinearLayout root because inflation is unattached; a
    // true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAccountBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // The lookups follow the field names in alphabetical order, and that order decides which
    // missing view is named when several are absent.
    missingId: {
      id = R.id.date_version;
      TextView dateVersion = ViewBindings.findChildViewById(rootView, id);
      if (dateVersion == null) {
        break missingId;
      }

      id = R.id.group_setting_adobe_online;
      RadioGroup groupSettingAdobeOnline = ViewBindings.findChildViewById(rootView, id);
      if (groupSettingAdobeOnline == null) {
        break missingId;
      }

      id = R.id.image_account;
      CircularImageView imageAccount = ViewBindings.findChildViewById(rootView, id);
      if (imageAccount == null) {
        break missingId;
      }

      id = R.id.inventory_account;
      TextView inventoryAccount = ViewBindings.findChildViewById(rootView, id);
      if (inventoryAccount == null) {
        break missingId;
      }

      // The root is cast here, after four lookups, so a layout whose root is not a LinearLayout
      // fails with ClassCastException only once date_version, group_setting_adobe_online,
      // image_account and inventory_account have been found; if any of those is missing, the
      // NullPointerException comes first.
      LinearLayout lytAccount = (LinearLayout) rootView;

      id = R.id.name_acoount;
      TextView nameAcoount = ViewBindings.findChildViewById(rootView, id);
      if (nameAcoount == null) {
        break missingId;
      }

      id = R.id.rb_setting_adobe_online_horz;
      RadioButton rbSettingAdobeOnlineHorz = ViewBindings.findChildViewById(rootView, id);
      if (rbSettingAdobeOnlineHorz == null) {
        break missingId;
      }

      id = R.id.rb_setting_adobe_online_vert;
      RadioButton rbSettingAdobeOnlineVert = ViewBindings.findChildViewById(rootView, id);
      if (rbSettingAdobeOnlineVert == null) {
        break missingId;
      }

      id = R.id.result_version;
      TextView resultVersion = ViewBindings.findChildViewById(rootView, id);
      if (resultVersion == null) {
        break missingId;
      }

      id = R.id.role_account;
      TextView roleAccount = ViewBindings.findChildViewById(rootView, id);
      if (roleAccount == null) {
        break missingId;
      }

      id = R.id.setting_adobe_online;
      LinearLayout settingAdobeOnline = ViewBindings.findChildViewById(rootView, id);
      if (settingAdobeOnline == null) {
        break missingId;
      }

      id = R.id.setting_version;
      LinearLayout settingVersion = ViewBindings.findChildViewById(rootView, id);
      if (settingVersion == null) {
        break missingId;
      }

      id = R.id.show_version;
      TextView showVersion = ViewBindings.findChildViewById(rootView, id);
      if (showVersion == null) {
        break missingId;
      }

      // All twelve children were found, so every constructor argument is non-null; the root is
      // cast again here, which cannot fail after the cast above.
      return new FragmentAccountBinding((LinearLayout) rootView, dateVersion, groupSettingAdobeOnline,
          imageAccount, inventoryAccount, lytAccount, nameAcoount, rbSettingAdobeOnlineHorz,
          rbSettingAdobeOnlineVert, resultVersion, roleAccount, settingAdobeOnline, settingVersion,
          showVersion);
    }
    // Maps the failed id to its full resource name; for example, a missing show_version gives a
    // message ending in id/show_version.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
