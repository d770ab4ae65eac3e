/*
 * Binds a workspace item layout: a logo image and a name label under a LinearLayout root. inflate
 * creates the tree and bind resolves both children. If one is absent, bind throws a
 * NullPointerException naming the first absent id.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;

public final class ItemWorkspaceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivWorkspaceLogo;

  @NonNull
  public final TextView tvWorkspaceName;

  private ItemWorkspaceBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivWorkspaceLogo,
      @NonNull TextView tvWorkspaceName) {
    this.rootView = rootView;
    this.ivWorkspaceLogo = ivWorkspaceLogo;
    this.tvWorkspaceName = tvWorkspaceName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWorkspaceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWorkspaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params. Attaching happens in the next step, once,
    // and requires a non-null parent.
    View root = inflater.inflate(R.layout.item_workspace, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWorkspaceBinding bind(@NonNull View rootView) {
    // Holds whichever id is being searched so the error path can name it.
    int id;
    missingId: {
      id = R.id.ivWorkspaceLogo;
      ImageView ivWorkspaceLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivWorkspaceLogo == null) {
        break missingId;
      }

      id = R.id.tvWorkspaceName;
      TextView tvWorkspaceName = ViewBindings.findChildViewById(rootView, id);
      if (tvWorkspaceName == null) {
        break missingId;
      }

      // Both lookups succeeded. The root is cast to LinearLayout, which throws ClassCastException
      // if the layout's root is another type.
      return new ItemWorkspaceBinding((LinearLayout) rootView, ivWorkspaceLogo, tvWorkspaceName);
    }
    // Converts the failing id, for example tvWorkspaceName, to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
