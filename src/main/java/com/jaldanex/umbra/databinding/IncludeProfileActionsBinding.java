/*
 * Binds the include_profile_actions layout, whose root LinearLayout holds four required Buttons.
 * inflate creates the tree and passes it to bind, which finds each Button beneath the root in a
 * fixed order. bind then reuses the root itself as the profileActions field, so getRoot and
 * profileActions always return the same object.
 */
package com.jaldanex.umbra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaldanex.umbra.R;

public final class IncludeProfileActionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addButton;

  @NonNull
  public final Button cabinetButton;

  @NonNull
  public final Button fileButton;

  @NonNull
  public final Button pasteHomeButton;

  /**
   * This is the same LinearLayout as rootView, taken directly from the root in bind rather than
   * found by a lookup.
   */
  @NonNull
  public final LinearLayout profileActions;

  /**
   * Five of the arguments share a type, so their order must match the call in bind. A swap
   * compiles and misassigns the views.
   */
  private IncludeProfileActionsBinding(@NonNull LinearLayout rootView, @NonNull Button addButton,
      @NonNull Button cabinetButton, @NonNull Button fileButton, @NonNull Button pasteHomeButton,
      @NonNull LinearLayout profileActions) {
    this.rootView = rootView;
    this.addButton = addButton;
    this.cabinetButton = cabinetButton;
    this.fileButton = fileButton;
    this.pasteHomeButton = pasteHomeButton;
    this.profileActions = profileActions;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeProfileActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeProfileActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is attached only on the next line, so parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.include_profile_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeProfileActionsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each lookup records its id first, so a null result leaves id naming the absent Button. For
    // example, if fileButton is missing, id is R.id.fileButton and pasteHomeButton is never looked
    // up.
    missingId: {
      id = R.id.addButton;
      Button addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.cabinetButton;
      Button cabinetButton = ViewBindings.findChildViewById(rootView, id);
      if (cabinetButton == null) {
        break missingId;
      }

      id = R.id.fileButton;
      Button fileButton = ViewBindings.findChildViewById(rootView, id);
      if (fileButton == null) {
        break missingId;
      }

      id = R.id.pasteHomeButton;
      Button pasteHomeButton = ViewBindings.findChildViewById(rootView, id);
      if (pasteHomeButton == null) {
        break missingId;
      }

      // The root itself serves as profileActions, so there is nothing to search for and no null
      // check is needed. The cast still requires a LinearLayout root.
      LinearLayout profileActions = (LinearLayout) rootView;

      return new IncludeProfileActionsBinding((LinearLayout) rootView, addButton, cabinetButton,
          fileButton, pasteHomeButton, profileActions);
    }
    // The exception reports the resource name of the first missing Button and stops construction.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
