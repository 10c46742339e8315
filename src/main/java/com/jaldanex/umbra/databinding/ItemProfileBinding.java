/*
 * Binds the item_profile layout, a LinearLayout row with three required TextViews. inflate builds
 * one row, optionally adds it to a parent, and passes it to bind. bind finds the three TextViews
 * beneath the row or throws naming the first missing id. Each call creates a new row and a new
 * binding, so a list that calls it once per entry gets independent views.
 */
package com.jaldanex.umbra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaldanex.umbra.R;

public final class ItemProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView profileDelete;

  @NonNull
  public final TextView profileLabel;

  @NonNull
  public final TextView profileServer;

  /**
   * All three views are TextViews, so the argument order must match the call in bind. A swap
   * compiles and, for example, puts the label text into the delete view.
   */
  private ItemProfileBinding(@NonNull LinearLayout rootView, @NonNull TextView profileDelete,
      @NonNull TextView profileLabel, @NonNull TextView profileServer) {
    this.rootView = rootView;
    this.profileDelete = profileDelete;
    this.profileLabel = profileLabel;
    this.profileServer = profileServer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Creates an unattached row, so the caller must add getRoot to a container itself.
   */
  @NonNull
  public static ItemProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used here only for layout params. When attachToParent is true, parent is
    // dereferenced on the next line, so it must be non-null.
    View root = inflater.inflate(R.layout.item_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProfileBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Because id is updated before each lookup, a break leaves it on the failing view. For
    // example, a row without profileServer throws naming R.id.profileServer.
    missingId: {
      id = R.id.profileDelete;
      TextView profileDelete = ViewBindings.findChildViewById(rootView, id);
      if (profileDelete == null) {
        break missingId;
      }

      id = R.id.profileLabel;
      TextView profileLabel = ViewBindings.findChildViewById(rootView, id);
      if (profileLabel == null) {
        break missingId;
      }

      id = R.id.profileServer;
      TextView profileServer = ViewBindings.findChildViewById(rootView, id);
      if (profileServer == null) {
        break missingId;
      }

      // This is reached only when all three TextViews were found. The cast requires the row's
      // top-level view to be a LinearLayout.
      return new ItemProfileBinding((LinearLayout) rootView, profileDelete, profileLabel,
          profileServer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
