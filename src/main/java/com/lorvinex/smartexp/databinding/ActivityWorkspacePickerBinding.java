/*
 * Wraps the activity_workspace_picker layout in the same way. It inflates the layout or takes a
 * root, finds a button, a progress bar, a RecyclerView and a title TextView by id, and keeps them
 * beside the ConstraintLayout root in final fields. bind is the only caller of the private
 * constructor, so a returned binding always holds all four views.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;

public final class ActivityWorkspacePickerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnContinue;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvWorkspaces;

  @NonNull
  public final TextView tvTitle;

  /**
   * Only bind calls this, once each lookup has succeeded.
   */
  private ActivityWorkspacePickerBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnContinue, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView rvWorkspaces, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnContinue = btnContinue;
    this.progressBar = progressBar;
    this.rvWorkspaces = rvWorkspaces;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWorkspacePickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a binding whose root is not attached to any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWorkspacePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the returned view is the layout root, not the parent; when asked, the
    // root is added to the parent afterwards, and the parent must then be non-null.
    View root = inflater.inflate(R.layout.activity_workspace_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWorkspacePickerBinding bind(@NonNull View rootView) {
    // Leaving the block means the view with the current id is missing.
    int id;
    // Views are checked in field order, so id ends up naming the first missing one.
    missingId: {
      id = R.id.btnContinue;
      Button btnContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rvWorkspaces;
      RecyclerView rvWorkspaces = ViewBindings.findChildViewById(rootView, id);
      if (rvWorkspaces == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Fails with ClassCastException if the layout root is not a ConstraintLayout.
      return new ActivityWorkspacePickerBinding((ConstraintLayout) rootView, btnContinue,
          progressBar, rvWorkspaces, tvTitle);
    }
    // The resource name of the failed id goes into the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
