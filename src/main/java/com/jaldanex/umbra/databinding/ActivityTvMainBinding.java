/*
 * Gives typed references to the identified views of the activity_tv_main layout. It uses the same
 * inflate-then-bind path as the other activity binding, but with a larger set of views. Both
 * inflate methods create the tree and pass it to bind. bind looks up all twenty-three required
 * views in a fixed order and either builds the binding or throws, naming the first absent id.
 * Several ids are shared with ActivityMainBinding, but some have different widget classes here, so
 * code that serves both layouts cannot assume one field type for every id.
 */
package com.jaldanex.umbra.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaldanex.umbra.R;

/**
 * The only way in is bind, because the constructor is private, so every public field is non-null
 * in any instance that exists.
 */
public final class ActivityTvMainBinding implements ViewBinding {
  /**
   * This field is reached through getRoot. bind requires the view it receives to be a FrameLayout
   * and casts it, so a different top-level class fails with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout actionDock;

  @NonNull
  public final TextView activeMeta;

  @NonNull
  public final Button addButton;

  @NonNull
  public final EditText credsInput;

  /**
   * devicesButton is declared as a TextView rather than a Button, so only TextView methods are
   * available on it.
   */
  @NonNull
  public final TextView devicesButton;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final Button fileButton;

  @NonNull
  public final Button hideImportButton;

  /**
   * homeRoot is a LinearLayout found beneath the FrameLayout root. It is a different object from
   * getRoot.
   */
  @NonNull
  public final LinearLayout homeRoot;

  @NonNull
  public final LinearLayout importBox;

  @NonNull
  public final Button importButton;

  @NonNull
  public final Button pasteButton;

  @NonNull
  public final Button pasteInImportButton;

  @NonNull
  public final TextView profilesEmpty;

  @NonNull
  public final LinearLayout profilesList;

  @NonNull
  public final ScrollView profilesScroll;

  /**
   * settingsButton is a TextView in this layout but a Button in ActivityMainBinding, so a
   * reference typed as Button cannot hold either binding's field interchangeably.
   */
  @NonNull
  public final TextView settingsButton;

  /**
   * statusDot is a plain View, so only View methods apply to it without a cast.
   */
  @NonNull
  public final View statusDot;

  @NonNull
  public final TextView statusSub;

  @NonNull
  public final TextView statusTitle;

  @NonNull
  public final Button toggleButton;

  @NonNull
  public final TextView updateBanner;

  @NonNull
  public final TextView versionText;

  /**
   * The parameters are positional, with nine TextViews, seven Buttons and four LinearLayouts among
   * them. The order here must match the argument list in bind exactly, because swapping two
   * parameters of the same type compiles and cross-wires the fields.
   */
  private ActivityTvMainBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout actionDock,
      @NonNull TextView activeMeta, @NonNull Button addButton, @NonNull EditText credsInput,
      @NonNull TextView devicesButton, @NonNull TextView errorText, @NonNull Button fileButton,
      @NonNull Button hideImportButton, @NonNull LinearLayout homeRoot,
      @NonNull LinearLayout importBox, @NonNull Button importButton, @NonNull Button pasteButton,
      @NonNull Button pasteInImportButton, @NonNull TextView profilesEmpty,
      @NonNull LinearLayout profilesList, @NonNull ScrollView profilesScroll,
      @NonNull TextView settingsButton, @NonNull View statusDot, @NonNull TextView statusSub,
      @NonNull TextView statusTitle, @NonNull Button toggleButton, @NonNull TextView updateBanner,
      @NonNull TextView versionText) {
    this.rootView = rootView;
    this.actionDock = actionDock;
    this.activeMeta = activeMeta;
    this.addButton = addButton;
    this.credsInput = credsInput;
    this.devicesButton = devicesButton;
    this.errorText = errorText;
    this.fileButton = fileButton;
    this.hideImportButton = hideImportButton;
    this.homeRoot = homeRoot;
    this.importBox = importBox;
    this.importButton = importButton;
    this.pasteButton = pasteButton;
    this.pasteInImportButton = pasteInImportButton;
    this.profilesEmpty = profilesEmpty;
    this.profilesList = profilesList;
    this.profilesScroll = profilesScroll;
    this.settingsButton = settingsButton;
    this.statusDot = statusDot;
    this.statusSub = statusSub;
    this.statusTitle = statusTitle;
    this.toggleButton = toggleButton;
    this.updateBanner = updateBanner;
    this.versionText = versionText;
  }

  /**
   * Returns the view bind was given, narrowed to FrameLayout by the cast there.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent and never attaches, so the caller must place getRoot in a hierarchy.
   */
  @NonNull
  public static ActivityTvMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTvMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, is used only to build the root's layout params. Attaching is a
    // separate step below, and it dereferences parent, so parent cannot be null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_tv_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Any attach has already happened, so a missing view throws after the root has been added to
    // parent.
    return bind(root);
  }

  @NonNull
  public static ActivityTvMainBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // id is updated before every lookup, so when a lookup returns null and breaks out, id names
    // the view that failed. For example, if actionDock is the one missing, the block exits right
    // away with id equal to R.id.actionDock.
    missingId: {
      id = R.id.actionDock;
      // The lookup covers views beneath rootView, and its generic result is cast on assignment, so
      // a matching id on a view of the wrong class throws ClassCastException.
      LinearLayout actionDock = ViewBindings.findChildViewById(rootView, id);
      if (actionDock == null) {
        break missingId;
      }

      id = R.id.activeMeta;
      TextView activeMeta = ViewBindings.findChildViewById(rootView, id);
      if (activeMeta == null) {
        break missingId;
      }

      id = R.id.addButton;
      Button addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.credsInput;
      EditText credsInput = ViewBindings.findChildViewById(rootView, id);
      if (credsInput == null) {
        break missingId;
      }

      id = R.id.devicesButton;
      TextView devicesButton = ViewBindings.findChildViewById(rootView, id);
      if (devicesButton == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.fileButton;
      Button fileButton = ViewBindings.findChildViewById(rootView, id);
      if (fileButton == null) {
        break missingId;
      }

      id = R.id.hideImportButton;
      Button hideImportButton = ViewBindings.findChildViewById(rootView, id);
      if (hideImportButton == null) {
        break missingId;
      }

      id = R.id.homeRoot;
      LinearLayout homeRoot = ViewBindings.findChildViewById(rootView, id);
      if (homeRoot == null) {
        break missingId;
      }

      id = R.id.importBox;
      LinearLayout importBox = ViewBindings.findChildViewById(rootView, id);
      if (importBox == null) {
        break missingId;
      }

      id = R.id.importButton;
      Button importButton = ViewBindings.findChildViewById(rootView, id);
      if (importButton == null) {
        break missingId;
      }

      id = R.id.pasteButton;
      Button pasteButton = ViewBindings.findChildViewById(rootView, id);
      if (pasteButton == null) {
        break missingId;
      }

      id = R.id.pasteInImportButton;
      Button pasteInImportButton = ViewBindings.findChildViewById(rootView, id);
      if (pasteInImportButton == null) {
        break missingId;
      }

      id = R.id.profilesEmpty;
      TextView profilesEmpty = ViewBindings.findChildViewById(rootView, id);
      if (profilesEmpty == null) {
        break missingId;
      }

      id = R.id.profilesList;
      LinearLayout profilesList = ViewBindings.findChildViewById(rootView, id);
      if (profilesList == null) {
        break missingId;
      }

      id = R.id.profilesScroll;
      ScrollView profilesScroll = ViewBindings.findChildViewById(rootView, id);
      if (profilesScroll == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      TextView settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.statusSub;
      TextView statusSub = ViewBindings.findChildViewById(rootView, id);
      if (statusSub == null) {
        break missingId;
      }

      id = R.id.statusTitle;
      TextView statusTitle = ViewBindings.findChildViewById(rootView, id);
      if (statusTitle == null) {
        break missingId;
      }

      id = R.id.toggleButton;
      Button toggleButton = ViewBindings.findChildViewById(rootView, id);
      if (toggleButton == null) {
        break missingId;
      }

      id = R.id.updateBanner;
      TextView updateBanner = ViewBindings.findChildViewById(rootView, id);
      if (updateBanner == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // This is reached only after all twenty-three views were found.
      return new ActivityTvMainBinding((FrameLayout) rootView, actionDock, activeMeta, addButton,
          credsInput, devicesButton, errorText, fileButton, hideImportButton, homeRoot, importBox,
          importButton, pasteButton, pasteInImportButton, profilesEmpty, profilesList, profilesScroll,
          settingsButton, statusDot, statusSub, statusTitle, toggleButton, updateBanner,
          versionText);
    }
    // The numeric id is turned into its resource name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view always ends in this exception, so a partially filled binding is never
    // returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
