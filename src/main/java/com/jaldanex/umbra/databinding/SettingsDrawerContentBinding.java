/*
 * Collects references to the 23 child views of the settings_drawer_content layout, whose root is a
 * ScrollView. The children are buttons, check boxes, one text input, text labels and LinearLayout
 * containers such as bypassAppsList, bypassSitesList, notifList and deviceHints. inflate builds
 * the tree and hands it to bind, which looks up each child by ID in a fixed order. The binding is
 * constructed only if every child is found; otherwise bind throws, naming the first absent ID. The
 * binding stores references only and registers no listeners, so all behavior and list contents
 * come from whoever holds it.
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

public final class SettingsDrawerContentBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns the concrete ScrollView type rather
   * than a plain View.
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

  /**
   * A LinearLayout container held by reference only; nothing in this class adds to or reads its
   * children.
   */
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
   * A ScrollView nested inside the root ScrollView, and a separate object from getRoot().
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
   * Instances come only from bind, which passes non-null views in the order the fields are
   * declared. A new view must be added to the fields, this parameter list, bind's lookups and the
   * constructor call together.
   */
  private SettingsDrawerContentBinding(@NonNull ScrollView rootView, @NonNull TextView aboutText,
      @NonNull Button addBypassAppButton, @NonNull Button addBypassSiteButton,
      @NonNull Button alwaysOnVpnButton, @NonNull CheckBox autoConnectCheck,
      @NonNull Button batteryButton, @NonNull LinearLayout bypassAppsList,
      @NonNull EditText bypassSiteInput, @NonNull LinearLayout bypassSitesList,
      @NonNull Button cabinetSettingsButton, @NonNull CheckBox checkUpdatesCheck,
      @NonNull Button closeSettingsButton, @NonNull LinearLayout deviceHints,
      @NonNull CheckBox diagOptInCheck, @NonNull TextView notifEmpty,
      @NonNull LinearLayout notifList, @NonNull TextView notifMore, @NonNull ScrollView notifScroll,
      @NonNull CheckBox notifyCabinetCheck, @NonNull CheckBox reconnectCheck,
      @NonNull Button refreshNotifsButton, @NonNull CheckBox ruDirectCheck,
      @NonNull LinearLayout ruDirectSplitPanel) {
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

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_ attributes from XML are not resolved against
   * any container, and the caller must attach the root itself.
   */
  @NonNull
  public static SettingsDrawerContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsDrawerContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the inflater returns the inflated root, which bind needs,
    // rather than parent; attaching happens in the next step. parent may be null only when
    // attachToParent is false, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.settings_drawer_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsDrawerContentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step writes id before its lookup, so when a break leaves the block, id names exactly
    // the view that was missing and no later view is searched.
    missingId: {
      id = R.id.aboutText;
      // findChildViewById searches the descendants of rootView, not rootView itself. It returns
      // null if rootView is not a ViewGroup, in which case this first lookup already breaks out
      // with aboutText's ID.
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
      // The lookup is generic, so the local type decides the cast. An ID on a view of another
      // class throws ClassCastException here rather than reaching the missing-ID error.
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
      // ruDirectCheck and ruDirectSplitPanel are independent lookups; the binding does not tie the
      // panel to the check box state.
      CheckBox ruDirectCheck = ViewBindings.findChildViewById(rootView, id);
      if (ruDirectCheck == null) {
        break missingId;
      }

      id = R.id.ruDirectSplitPanel;
      LinearLayout ruDirectSplitPanel = ViewBindings.findChildViewById(rootView, id);
      if (ruDirectSplitPanel == null) {
        break missingId;
      }

      // Reached only when all 23 lookups succeeded. The root cast to ScrollView happens last, so a
      // root of another class throws ClassCastException even after every child was found.
      return new SettingsDrawerContentBinding((ScrollView) rootView, aboutText, addBypassAppButton,
          addBypassSiteButton, alwaysOnVpnButton, autoConnectCheck, batteryButton, bypassAppsList,
          bypassSiteInput, bypassSitesList, cabinetSettingsButton, checkUpdatesCheck,
          closeSettingsButton, deviceHints, diagOptInCheck, notifEmpty, notifList, notifMore,
          notifScroll, notifyCabinetCheck, reconnectCheck, refreshNotifsButton, ruDirectCheck,
          ruDirectSplitPanel);
    }
    // getResourceName turns the integer ID into a readable name of the form package:id/entry, for
    // example one ending in id/notifMore when that is the first absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
