/*
 * Gives typed access to the offline-mode screen's views, from a fresh inflation or from a view
 * tree that already exists. inflate creates the tree without attaching it, optionally adds it to
 * the parent, then hands it to bind. bind looks up each child by id in a fixed order and throws a
 * NullPointerException naming the first id it cannot find. The container field and the root refer
 * to the same ConstraintLayout object.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ActivityOfflineModeBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind also exposes this same object as container.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView accountIcon;

  @NonNull
  public final AppCompatTextView accountName;

  @NonNull
  public final MaterialButton backButton;

  /**
   * A Barrier is a ConstraintLayout helper that only positions other views, yet it must still be
   * present for bind to succeed.
   */
  @NonNull
  public final Barrier certificateBarrier;

  @NonNull
  public final MaterialCardView certificateCard;

  @NonNull
  public final AppCompatImageView certificateIcon;

  @NonNull
  public final AppCompatTextView certificateLabel;

  @NonNull
  public final AppCompatTextView certificateNameText;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final MaterialButton continueButton;

  @NonNull
  public final AppCompatTextView descriptionText;

  @NonNull
  public final MaterialButton selectCertificateButton;

  /**
   * Private, so instances come only from bind, where every argument has already been found
   * non-null.
   */
  private ActivityOfflineModeBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView accountIcon, @NonNull AppCompatTextView accountName,
      @NonNull MaterialButton backButton, @NonNull Barrier certificateBarrier,
      @NonNull MaterialCardView certificateCard, @NonNull AppCompatImageView certificateIcon,
      @NonNull AppCompatTextView certificateLabel, @NonNull AppCompatTextView certificateNameText,
      @NonNull ConstraintLayout container, @NonNull MaterialButton continueButton,
      @NonNull AppCompatTextView descriptionText, @NonNull MaterialButton selectCertificateButton) {
    this.rootView = rootView;
    this.accountIcon = accountIcon;
    this.accountName = accountName;
    this.backButton = backButton;
    this.certificateBarrier = certificateBarrier;
    this.certificateCard = certificateCard;
    this.certificateIcon = certificateIcon;
    this.certificateLabel = certificateLabel;
    this.certificateNameText = certificateNameText;
    this.container = container;
    this.continueButton = continueButton;
    this.descriptionText = descriptionText;
    this.selectCertificateButton = selectCertificateButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOfflineModeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOfflineModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own root rather than parent, and
    // attaching is done by hand afterwards. Passing attachToParent true with a null parent throws
    // a NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_offline_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOfflineModeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The lookups stop at the first missing view, so only that first id is reported even if
    // several are absent.
    missingId: {
      id = R.id.account_icon;
      AppCompatImageView accountIcon = ViewBindings.findChildViewById(rootView, id);
      if (accountIcon == null) {
        break missingId;
      }

      id = R.id.account_name;
      AppCompatTextView accountName = ViewBindings.findChildViewById(rootView, id);
      if (accountName == null) {
        break missingId;
      }

      id = R.id.back_button;
      MaterialButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.certificate_barrier;
      Barrier certificateBarrier = ViewBindings.findChildViewById(rootView, id);
      if (certificateBarrier == null) {
        break missingId;
      }

      id = R.id.certificate_card;
      MaterialCardView certificateCard = ViewBindings.findChildViewById(rootView, id);
      if (certificateCard == null) {
        break missingId;
      }

      id = R.id.certificate_icon;
      AppCompatImageView certificateIcon = ViewBindings.findChildViewById(rootView, id);
      if (certificateIcon == null) {
        break missingId;
      }

      id = R.id.certificate_label;
      AppCompatTextView certificateLabel = ViewBindings.findChildViewById(rootView, id);
      if (certificateLabel == null) {
        break missingId;
      }

      id = R.id.certificate_name_text;
      AppCompatTextView certificateNameText = ViewBindings.findChildViewById(rootView, id);
      if (certificateNameText == null) {
        break missingId;
      }

      // The container is the root itself, so it is cast here instead of being searched for among
      // the root's children.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.continue_button;
      MaterialButton continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.description_text;
      AppCompatTextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = R.id.select_certificate_button;
      MaterialButton selectCertificateButton = ViewBindings.findChildViewById(rootView, id);
      if (selectCertificateButton == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; any other root type fails with a ClassCastException
      // instead of the missing-view error.
      return new ActivityOfflineModeBinding((ConstraintLayout) rootView, accountIcon, accountName,
          backButton, certificateBarrier, certificateCard, certificateIcon, certificateLabel,
          certificateNameText, container, continueButton, descriptionText, selectCertificateButton);
    }
    // getResourceName gives the full package:type/entry name of the id, so the message points at
    // the exact layout id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
