/*
 * Gives typed, non-null references to the identified views of the activity_main layout, so callers
 * never call findViewById themselves. Both inflate methods build the view tree and then hand it to
 * bind. Code that already has an inflated tree can call bind directly. bind looks up every
 * required view in a fixed order. It then either builds the binding through the private
 * constructor or throws, naming the first id it could not find. All fields are final, so a binding
 * stays tied to the one tree it was built from, and inflating again gives a separate binding.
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
 * The constructor is private, so an instance can only come from a successful bind, and then every
 * field below is non-null.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * This field is private and exposed through getRoot. bind casts the view it receives to
   * FrameLayout, so a top-level view of any other class fails there with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView activeMeta;

  @NonNull
  public final EditText credsInput;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final Button hideImportButton;

  @NonNull
  public final ScrollView homeScroll;

  @NonNull
  public final LinearLayout importBox;

  @NonNull
  public final Button importButton;

  @NonNull
  public final TextView infoMeta;

  @NonNull
  public final TextView infoToggle;

  @NonNull
  public final Button pasteInImportButton;

  @NonNull
  public final TextView profilesEmpty;

  @NonNull
  public final LinearLayout profilesList;

  @NonNull
  public final Button scanQrButton;

  @NonNull
  public final Button settingsButton;

  /**
   * statusDot is typed as a plain View, so only View methods are available on it without a cast.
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
   * The arguments are positional, and nine of them are TextViews and six are Buttons. The order
   * here must therefore match the call at the end of bind exactly, because a swap still compiles
   * and silently wires one view to another field.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull TextView activeMeta,
      @NonNull EditText credsInput, @NonNull TextView errorText, @NonNull Button hideImportButton,
      @NonNull ScrollView homeScroll, @NonNull LinearLayout importBox,
      @NonNull Button importButton, @NonNull TextView infoMeta, @NonNull TextView infoToggle,
      @NonNull Button pasteInImportButton, @NonNull TextView profilesEmpty,
      @NonNull LinearLayout profilesList, @NonNull Button scanQrButton,
      @NonNull Button settingsButton, @NonNull View statusDot, @NonNull TextView statusSub,
      @NonNull TextView statusTitle, @NonNull Button toggleButton, @NonNull TextView updateBanner,
      @NonNull TextView versionText) {
    this.rootView = rootView;
    this.activeMeta = activeMeta;
    this.credsInput = credsInput;
    this.errorText = errorText;
    this.hideImportButton = hideImportButton;
    this.homeScroll = homeScroll;
    this.importBox = importBox;
    this.importButton = importButton;
    this.infoMeta = infoMeta;
    this.infoToggle = infoToggle;
    this.pasteInImportButton = pasteInImportButton;
    this.profilesEmpty = profilesEmpty;
    this.profilesList = profilesList;
    this.scanQrButton = scanQrButton;
    this.settingsButton = settingsButton;
    this.statusDot = statusDot;
    this.statusSub = statusSub;
    this.statusTitle = statusTitle;
    this.toggleButton = toggleButton;
    this.updateBanner = updateBanner;
    this.versionText = versionText;
  }

  /**
   * Returns the same object bind received, already narrowed to FrameLayout by the cast there.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the caller must add getRoot to a hierarchy
   * itself.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater size the root against the container without
    // adding it. The add, if requested, happens on the next line, so parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a view is missing the exception is thrown with the root
    // already added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each step stores its id before looking the view up, so breaking out leaves id holding
    // exactly the id that failed. For example, if credsInput is absent, the block exits with id
    // equal to R.id.credsInput and the eighteen later lookups never run.
    missingId: {
      id = R.id.activeMeta;
      // findChildViewById searches the views beneath rootView. Its generic result is cast on
      // assignment, so a view with the right id but another class fails with ClassCastException
      // rather than returning null.
      TextView activeMeta = ViewBindings.findChildViewById(rootView, id);
      if (activeMeta == null) {
        break missingId;
      }

      id = R.id.credsInput;
      EditText credsInput = ViewBindings.findChildViewById(rootView, id);
      if (credsInput == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.hideImportButton;
      Button hideImportButton = ViewBindings.findChildViewById(rootView, id);
      if (hideImportButton == null) {
        break missingId;
      }

      id = R.id.homeScroll;
      ScrollView homeScroll = ViewBindings.findChildViewById(rootView, id);
      if (homeScroll == null) {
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

      id = R.id.infoMeta;
      TextView infoMeta = ViewBindings.findChildViewById(rootView, id);
      if (infoMeta == null) {
        break missingId;
      }

      id = R.id.infoToggle;
      TextView infoToggle = ViewBindings.findChildViewById(rootView, id);
      if (infoToggle == null) {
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

      id = R.id.scanQrButton;
      Button scanQrButton = ViewBindings.findChildViewById(rootView, id);
      if (scanQrButton == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      Button settingsButton = ViewBindings.findChildViewById(rootView, id);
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

      // This is reached only when all twenty lookups found their views.
      return new ActivityMainBinding((FrameLayout) rootView, activeMeta, credsInput, errorText,
          hideImportButton, homeScroll, importBox, importButton, infoMeta, infoToggle,
          pasteInImportButton, profilesEmpty, profilesList, scanQrButton, settingsButton, statusDot,
          statusSub, statusTitle, toggleButton, updateBanner, versionText);
    }
    // Converts the numeric id to its resource name, so the message names the layout id instead of
    // a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view always ends in this exception, so a binding with a null field never escapes.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
