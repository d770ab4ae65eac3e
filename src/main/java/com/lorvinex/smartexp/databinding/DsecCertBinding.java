/*
 * Holds typed references to the root ConstraintLayout of the dsec_cert layout, its browse button
 * and its file text view. inflate builds the view tree and passes it to bind, which looks up each
 * child by id. A binding is returned only when both children are found; otherwise bind throws a
 * NullPointerException naming the missing resource.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;
import com.google.android.material.button.MaterialButton;

public final class DsecCertBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton dsecCertFileBrowse;

  @NonNull
  public final AppCompatTextView dsecCertFileText;

  private DsecCertBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton dsecCertFileBrowse, @NonNull AppCompatTextView dsecCertFileText) {
    this.rootView = rootView;
    this.dsecCertFileBrowse = dsecCertFileBrowse;
    this.dsecCertFileText = dsecCertFileText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DsecCertBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DsecCertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and adds the view afterwards, so passing attachToParent as true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.dsec_cert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DsecCertBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block sends every failed lookup to one error path; id keeps the last id tried,
    // so the message names the first view that is missing.
    missingId: {
      id = R.id.dsec_cert_file_browse;
      MaterialButton dsecCertFileBrowse = ViewBindings.findChildViewById(rootView, id);
      if (dsecCertFileBrowse == null) {
        break missingId;
      }

      id = R.id.dsec_cert_file_text;
      AppCompatTextView dsecCertFileText = ViewBindings.findChildViewById(rootView, id);
      if (dsecCertFileText == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new DsecCertBinding((ConstraintLayout) rootView, dsecCertFileBrowse, dsecCertFileText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
