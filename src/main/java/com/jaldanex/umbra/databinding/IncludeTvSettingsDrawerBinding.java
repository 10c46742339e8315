/*
 * Binds the include_tv_settings_drawer layout, using the same parent-based approach as the other
 * settings-drawer binding. inflate inflates the layout into a non-null parent, which then becomes
 * the binding's root. bind finds the drawer and scrim beneath it, or throws naming whichever one
 * is missing first.
 */
package com.jaldanex.umbra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaldanex.umbra.R;

public final class IncludeTvSettingsDrawerBinding implements ViewBinding {
  /**
   * This holds the view passed to bind, which is the caller's parent after inflate. It is not
   * cast, so any View type is accepted.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout settingsDrawer;

  @NonNull
  public final View settingsScrim;

  private IncludeTvSettingsDrawerBinding(@NonNull View rootView,
      @NonNull LinearLayout settingsDrawer, @NonNull View settingsScrim) {
    this.rootView = rootView;
    this.settingsDrawer = settingsDrawer;
    this.settingsScrim = settingsScrim;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * A parent is required, because the views are added directly into it and it serves as the root.
   */
  @NonNull
  public static IncludeTvSettingsDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent is rejected before inflating, with a NullPointerException whose message is
    // "parent".
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate adds the inflated views to parent at once.
    inflater.inflate(R.layout.include_tv_settings_drawer, parent);
    // After the attach, the views can be found beneath parent, so parent is bound as the root.
    return bind(parent);
  }

  @NonNull
  public static IncludeTvSettingsDrawerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // If the settingsDrawer lookup fails, id stays R.id.settingsDrawer and the scrim is never
    // searched for.
    missingId: {
      id = R.id.settingsDrawer;
      LinearLayout settingsDrawer = ViewBindings.findChildViewById(rootView, id);
      if (settingsDrawer == null) {
        break missingId;
      }

      id = R.id.settingsScrim;
      View settingsScrim = ViewBindings.findChildViewById(rootView, id);
      if (settingsScrim == null) {
        break missingId;
      }

      return new IncludeTvSettingsDrawerBinding(rootView, settingsDrawer, settingsScrim);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
