/*
 * Wraps the server_cert_list_item layout, whose root is a single TextView, so the root and the
 * item field are the same view. inflate inflates the layout detached and adds the root to the
 * parent when asked, then bind checks for null and casts the root.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lorvinex.smartexp.R;

public final class ServerCertListItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView serverCertListItem;

  private ServerCertListItemBinding(@NonNull TextView rootView,
      @NonNull TextView serverCertListItem) {
    this.rootView = rootView;
    this.serverCertListItem = serverCertListItem;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ServerCertListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ServerCertListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false still applies the parent's layout params, and attachment
    // is then done by hand.
    View root = inflater.inflate(R.layout.server_cert_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ServerCertListItemBinding bind(@NonNull View rootView) {
    // A null view fails here with the message rootView rather than failing later at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The item field and the root refer to the same TextView, so code that sets text on one
    // changes what the other shows.
    TextView serverCertListItem = (TextView) rootView;

    return new ServerCertListItemBinding((TextView) rootView, serverCertListItem);
  }
}
