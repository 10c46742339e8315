/*
 * Binds the include_settings_drawer layout. Its inflate adds the inflated views straight into a
 * required parent and treats that parent as the binding's root. bind then finds the two required
 * views beneath that root and throws if either is absent.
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

public final class IncludeSettingsDrawerBinding implements ViewBinding {
  /**
   * rootView is whatever bind received; after inflate it is the parent, not a view created by the
   * inflation.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout settingsDrawer;

  @NonNull
  public final View settingsScrim;

  private IncludeSettingsDrawerBinding(@NonNull View rootView,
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
   * There is no parentless overload, because the inflated views need a container to join.
   */
  @NonNull
  public static IncludeSettingsDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent fails here with the message "parent", before any inflation takes place.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the layout to parent, so the views join the caller's
    // hierarchy right away.
    inflater.inflate(R.layout.include_settings_drawer, parent);
    // Binding against parent works because the new views now sit beneath it.
    return bind(parent);
  }

  @NonNull
  public static IncludeSettingsDrawerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // id is set before each lookup, so after a break it names the view that was absent.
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

      return new IncludeSettingsDrawerBinding(rootView, settingsDrawer, settingsScrim);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
