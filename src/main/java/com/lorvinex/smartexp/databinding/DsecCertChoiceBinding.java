/*
 * Holds typed references to the root ConstraintLayout of the dsec_cert_choice layout, its choice
 * spinner, its loading progress bar and its loading text. Either inflate overload builds the tree
 * and hands it to bind, which looks up the three children by id in field order. A binding is
 * returned only when all three are present; otherwise bind throws a NullPointerException naming
 * the first missing resource.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;

public final class DsecCertChoiceBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatSpinner dsecCertChoiceSpinner;

  @NonNull
  public final ContentLoadingProgressBar dsecCertLoadProgress;

  @NonNull
  public final AppCompatTextView dsecCertLoadingText;

  private DsecCertChoiceBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatSpinner dsecCertChoiceSpinner,
      @NonNull ContentLoadingProgressBar dsecCertLoadProgress,
      @NonNull AppCompatTextView dsecCertLoadingText) {
    this.rootView = rootView;
    this.dsecCertChoiceSpinner = dsecCertChoiceSpinner;
    this.dsecCertLoadProgress = dsecCertLoadProgress;
    this.dsecCertLoadingText = dsecCertLoadingText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DsecCertChoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DsecCertChoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and then adds the root itself when asked, so attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.dsec_cert_choice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DsecCertChoiceBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first miss: if the progress bar and the text are both missing, id still
    // holds the progress bar's id and only that name is reported.
    missingId: {
      id = R.id.dsec_cert_choice_spinner;
      AppCompatSpinner dsecCertChoiceSpinner = ViewBindings.findChildViewById(rootView, id);
      if (dsecCertChoiceSpinner == null) {
        break missingId;
      }

      id = R.id.dsec_cert_load_progress;
      ContentLoadingProgressBar dsecCertLoadProgress = ViewBindings.findChildViewById(rootView, id);
      if (dsecCertLoadProgress == null) {
        break missingId;
      }

      id = R.id.dsec_cert_loading_text;
      AppCompatTextView dsecCertLoadingText = ViewBindings.findChildViewById(rootView, id);
      if (dsecCertLoadingText == null) {
        break missingId;
      }

      // The cast expects the layout root to be a ConstraintLayout; any other root type fails here
      // with ClassCastException.
      return new DsecCertChoiceBinding((ConstraintLayout) rootView, dsecCertChoiceSpinner,
          dsecCertLoadProgress, dsecCertLoadingText);
    }
    // getResourceName turns the numeric id into its resource name, so the exception message names
    // the missing view rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
