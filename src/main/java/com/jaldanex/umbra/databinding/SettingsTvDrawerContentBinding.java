/*
 * Binds the settings_tv_drawer_content layout to typed references for its ScrollView root and 23
 * child views, with the same names and classes that SettingsDrawerContentBinding exposes for
 * settings_drawer_content. Because the fields match, code written against one binding's views can
 * be repeated against the other. The two classes share no supertype beyond ViewBinding, though, so
 * one cannot be passed where the other is expected. Control runs from inflate to bind, which
 * checks every child in a fixed order. bind either returns a fully populated binding or throws on
 * the first missing ID.
 */
package com.jaldanex.umbra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaldanex.umbra.R;

public final class SettingsTvDrawerContentBinding implements ViewBinding {
  /**
   * The ScrollView root; getRoot returns it with its concrete type, so callers need no cast to
   * scroll it.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView aboutText;

  @NonNull
  public final Button addBypassAppButton;

  @NonNull
  public final Button addBypassSiteButton;

  @NonNull
  public final Button alwaysOnVpnButton;

  @NonNull
  public final CheckBox autoConnectCheck;

  @NonNull
  public final Button batteryButton;

  @NonNull
  public final LinearLayout bypassAppsList;

  @NonNull
  public final EditText bypassSiteInput;

  @NonNull
  public final LinearLayout bypassSitesList;

  @NonNull
  public final Button cabinetSettingsButton;

  @NonNull
  public final CheckBox checkUpdatesCheck;

  @NonNull
  public final Button closeSettingsButton;

  /**
   * deviceHints, like the other LinearLayout fields, is only a reference; nothing in this class
   * adds to or reads from its children.
   */
  @NonNull
  public final LinearLayout deviceHints;

  @NonNull
  public final CheckBox diagOptInCheck;

  @NonNull
  public final TextView notifEmpty;

  @NonNull
  public final LinearLayout notifList;

  @NonNull
  public final TextView notifMore;

  /**
   * A ScrollView inside the root ScrollView and a distinct object from getRoot().
   */
  @NonNull
  public final ScrollView notifScroll;

  @NonNull
  public final CheckBox notifyCabinetCheck;

  @NonNull
  public final CheckBox reconnectCheck;

  @NonNull
  public final Button refreshNotifsButton;

  @NonNull
  public final CheckBox ruDirectCheck;

  @NonNull
  public final LinearLayout ruDirectSplitPanel;

  /**
   * Only bind constructs this, and the argument order must match bind's call position by position.
   * With seven Buttons, six CheckBoxes and five LinearLayouts among the parameters, two same-typed
   * views swapped there still compile.
   */
  private SettingsTvDrawerContentBinding(@NonNull ScrollView rootView,
      @NonNull TextView aboutText, @NonNull Button addBypassAppButton,
      @NonNull Button addBypassSiteButton, @NonNull Button alwaysOnVpnButton,
      @NonNull CheckBox autoConnectCheck, @NonNull Button batteryButton,
      @NonNull LinearLayout bypassAppsList, @NonNull EditText bypassSiteInput,
      @NonNull LinearLayout bypassSitesList, @NonNull Button cabinetSettingsButton,
      @NonNull CheckBox checkUpdatesCheck, @NonNull Button closeSettingsButton,
      @NonNull LinearLayout deviceHints, @NonNull CheckBox diagOptInCheck,
      @NonNull TextView notifEmpty, @NonNull LinearLayout notifList, @NonNull TextView notifMore,
      @NonNull ScrollView notifScroll, @NonNull CheckBox notifyCabinetCheck,
      @NonNull CheckBox reconnectCheck, @NonNull Button refreshNotifsButton,
      @NonNull CheckBox ruDirectCheck, @NonNull LinearLayout ruDirectSplitPanel) {
    this.rootView = rootView;
    this.aboutText = aboutText;
    this.addBypassAppButton = addBypassAppButton;
    this.addBypassSiteButton = addBypassSiteButton;
    this.alwaysOnVpnButton = alwaysOnVpnButton;
    this.autoConnectCheck = autoConnectCheck;
    this.batteryButton = batteryButton;
    this.bypassAppsList = bypassAppsList;
    this.bypassSiteInput = bypassSiteInput;
    this.bypassSitesList = bypassSitesList;
    this.cabinetSettingsButton = cabinetSettingsButton;
    this.checkUpdatesCheck = checkUpdatesCheck;
    this.closeSettingsButton = closeSettingsButton;
    this.deviceHints = deviceHints;
    this.diagOptInCheck = diagOptInCheck;
    this.notifEmpty = notifEmpty;
    this.notifList = notifList;
    this.notifMore = notifMore;
    this.notifScroll = notifScroll;
    this.notifyCabinetCheck = notifyCabinetCheck;
    this.reconnectCheck = reconnectCheck;
    this.refreshNotifsButton = refreshNotifsButton;
    this.ruDirectCheck = ruDirectCheck;
    this.ruDirectSplitPanel = ruDirectSplitPanel;
  }

  /**
   * Returns the same view that bind received, typed as ScrollView.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shorthand for the three-argument form with no parent and no attaching. The returned root is
   * detached, and its root-level layout_ attributes are not applied.
   */
  @NonNull
  public static SettingsTvDrawerContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsTvDrawerContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps LayoutInflater returning the inflated root rather than parent, which
    // bind needs; parent still provides its LayoutParams type.
    View root = inflater.inflate(R.layout.settings_tv_drawer_content, parent, false);
    // A true flag needs a non-null parent, because parent.addView is called without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsTvDrawerContentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets every failed lookup jump to the single error path below while id
    // keeps the failing value. For example, if only batteryButton is absent, the five lookups
    // before it succeed, id becomes R.id.batteryButton, and bypassAppsList onward are skipped.
    missingId: {
      id = R.id.aboutText;
      TextView aboutText = ViewBindings.findChildViewById(rootView, id);
      if (aboutText == null) {
        break missingId;
      }

      id = R.id.addBypassAppButton;
      Button addBypassAppButton = ViewBindings.findChildViewById(rootView, id);
      if (addBypassAppButton == null) {
        break missingId;
      }

      id = R.id.addBypassSiteButton;
      Button addBypassSiteButton = ViewBindings.findChildViewById(rootView, id);
      if (addBypassSiteButton == null) {
        break missingId;
      }

      id = R.id.alwaysOnVpnButton;
      Button alwaysOnVpnButton = ViewBindings.findChildViewById(rootView, id);
      if (alwaysOnVpnButton == null) {
        break missingId;
      }

      id = R.id.autoConnectCheck;
      CheckBox autoConnectCheck = ViewBindings.findChildViewById(rootView, id);
      if (autoConnectCheck == null) {
        break missingId;
      }

      id = R.id.batteryButton;
      Button batteryButton = ViewBindings.findChildViewById(rootView, id);
      if (batteryButton == null) {
        break missingId;
      }

      id = R.id.bypassAppsList;
      // The local type decides the cast applied to the found view, so an ID on a view of another
      // class throws ClassCastException here instead of the missing-ID message.
      LinearLayout bypassAppsList = ViewBindings.findChildViewById(rootView, id);
      if (bypassAppsList == null) {
        break missingId;
      }

      id = R.id.bypassSiteInput;
      EditText bypassSiteInput = ViewBindings.findChildViewById(rootView, id);
      if (bypassSiteInput == null) {
        break missingId;
      }

      id = R.id.bypassSitesList;
      LinearLayout bypassSitesList = ViewBindings.findChildViewById(rootView, id);
      if (bypassSitesList == null) {
        break missingId;
      }

      id = R.id.cabinetSettingsButton;
      Button cabinetSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (cabinetSettingsButton == null) {
        break missingId;
      }

      id = R.id.checkUpdatesCheck;
      CheckBox checkUpdatesCheck = ViewBindings.findChildViewById(rootView, id);
      if (checkUpdatesCheck == null) {
        break missingId;
      }

      id = R.id.closeSettingsButton;
      Button closeSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (closeSettingsButton == null) {
        break missingId;
      }

      id = R.id.deviceHints;
      LinearLayout deviceHints = ViewBindings.findChildViewById(rootView, id);
      if (deviceHints == null) {
        break missingId;
      }

      id = R.id.diagOptInCheck;
      CheckBox diagOptInCheck = ViewBindings.findChildViewById(rootView, id);
      if (diagOptInCheck == null) {
        break missingId;
      }

      id = R.id.notifEmpty;
      TextView notifEmpty = ViewBindings.findChildViewById(rootView, id);
      if (notifEmpty == null) {
        break missingId;
      }

      id = R.id.notifList;
      LinearLayout notifList = ViewBindings.findChildViewById(rootView, id);
      if (notifList == null) {
        break missingId;
      }

      id = R.id.notifMore;
      TextView notifMore = ViewBindings.findChildViewById(rootView, id);
      if (notifMore == null) {
        break missingId;
      }

      id = R.id.notifScroll;
      ScrollView notifScroll = ViewBindings.findChildViewById(rootView, id);
      if (notifScroll == null) {
        break missingId;
      }

      id = R.id.notifyCabinetCheck;
      CheckBox notifyCabinetCheck = ViewBindings.findChildViewById(rootView, id);
      if (notifyCabinetCheck == null) {
        break missingId;
      }

      id = R.id.reconnectCheck;
      CheckBox reconnectCheck = ViewBindings.findChildViewById(rootView, id);
      if (reconnectCheck == null) {
        break missingId;
      }

      id = R.id.refreshNotifsButton;
      Button refreshNotifsButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshNotifsButton == null) {
        break missingId;
      }

      id = R.id.ruDirectCheck;
      CheckBox ruDirectCheck = ViewBindings.findChildViewById(rootView, id);
      if (ruDirectCheck == null) {
        break missingId;
      }

      id = R.id.ruDirectSplitPanel;
      // This is the last of 23 checks. A new view needs its own lookup block in the same style so
      // that its ID is reported when absent.
      LinearLayout ruDirectSplitPanel = ViewBindings.findChildViewById(rootView, id);
      if (ruDirectSplitPanel == null) {
        break missingId;
      }

      // Built only after every child is found. The root is cast to ScrollView at this point, so a
      // layout whose root has another class fails with ClassCastException.
      return new SettingsTvDrawerContentBinding((ScrollView) rootView, aboutText, addBypassAppButton,
          addBypassSiteButton, alwaysOnVpnButton, autoConnectCheck, batteryButton, bypassAppsList,
          bypassSiteInput, bypassSitesList, cabinetSettingsButton, checkUpdatesCheck,
          closeSettingsButton, deviceHints, diagOptInCheck, notifEmpty, notifList, notifMore,
          notifScroll, notifyCabinetCheck, reconnectCheck, refreshNotifsButton, ruDirectCheck,
          ruDirectSplitPanel);
    }
    // Converts the failing integer ID to its resource name, so the exception text reads like
    // package:id/ruDirectCheck instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
