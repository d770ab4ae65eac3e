/*
 * Gives typed access to the about screen's views. inflate builds the layout's view tree and passes
 * it to bind. bind finds the author, build, name and icon views among the root's children and
 * keeps them in final fields beside the root ConstraintLayout. If any of the four is absent, it
 * throws a NullPointerException that names the id.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;

public final class AboutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView aboutAppAuthor;

  @NonNull
  public final AppCompatTextView aboutAppBuild;

  @NonNull
  public final AppCompatTextView aboutAppName;

  @NonNull
  public final AppCompatImageView aboutIcon;

  private AboutBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatTextView aboutAppAuthor,
      @NonNull AppCompatTextView aboutAppBuild, @NonNull AppCompatTextView aboutAppName,
      @NonNull AppCompatImageView aboutIcon) {
    this.rootView = rootView;
    this.aboutAppAuthor = aboutAppAuthor;
    this.aboutAppBuild = aboutAppBuild;
    this.aboutAppName = aboutAppName;
    this.aboutIcon = aboutIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AboutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The tree is inflated with attachToRoot false so that the layout's own root comes back rather
    // than parent, and attaching is then done by hand. Passing attachToParent true with a null
    // parent fails with a NullPointerException at addView.
    View root = inflater.inflate(R.layout.about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AboutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The lookups run in a fixed order and leave the block at the first missing view, so only that
    // first id is reported even if several are absent.
    missingId: {
      id = R.id.about_app_author;
      AppCompatTextView aboutAppAuthor = ViewBindings.findChildViewById(rootView, id);
      if (aboutAppAuthor == null) {
        break missingId;
      }

      id = R.id.about_app_build;
      AppCompatTextView aboutAppBuild = ViewBindings.findChildViewById(rootView, id);
      if (aboutAppBuild == null) {
        break missingId;
      }

      id = R.id.about_app_name;
      AppCompatTextView aboutAppName = ViewBindings.findChildViewById(rootView, id);
      if (aboutAppName == null) {
        break missingId;
      }

      id = R.id.about_icon;
      AppCompatImageView aboutIcon = ViewBindings.findChildViewById(rootView, id);
      if (aboutIcon == null) {
        break missingId;
      }

      // The root itself must be a ConstraintLayout; any other root type fails here with a
      // ClassCastException rather than the missing-view error.
      return new AboutBinding((ConstraintLayout) rootView, aboutAppAuthor, aboutAppBuild,
          aboutAppName, aboutIcon);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // points at the exact layout id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
