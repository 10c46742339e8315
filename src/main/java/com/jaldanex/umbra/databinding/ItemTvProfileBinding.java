/*
 * Holds direct references to the three TextViews of the item_tv_profile layout, under a
 * LinearLayout root, so callers can reach them without repeated lookups. Either inflate variant
 * builds the view tree and passes it to bind. bind resolves every child by ID and creates the
 * binding only when all three are present.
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

public final class ItemTvProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView profileDelete;

  @NonNull
  public final TextView profileLabel;

  @NonNull
  public final TextView profileServer;

  private ItemTvProfileBinding(@NonNull LinearLayout rootView, @NonNull TextView profileDelete,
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

  @NonNull
  public static ItemTvProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTvProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so the inflater returns the new root instead of parent, while parent
    // still supplies layout parameters. When attachToParent is true, parent must be non-null or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.item_tv_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTvProfileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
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

      // The cast runs only after all three children are found, so a root that is not a
      // LinearLayout throws ClassCastException instead of the missing-ID message.
      return new ItemTvProfileBinding((LinearLayout) rootView, profileDelete, profileLabel,
          profileServer);
    }
    // id holds the first lookup that failed. For example, if profileDelete exists but profileLabel
    // does not, the message names profileLabel and profileServer is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
