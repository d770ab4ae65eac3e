/*
 * Binds the profile screen in R.layout.fragment_profile and exposes its children as final fields:
 * five buttons, two MaterialCardViews, a nested ConstraintLayout, a ProgressBar, an image and six
 * text views. inflate creates the tree under a ConstraintLayout root and hands it to bind. bind
 * resolves all sixteen child views by id in a fixed order and builds the instance only when every
 * one is found. The class only stores references and sets no view state itself.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;
import com.google.android.material.card.MaterialCardView;

public final class FragmentProfileBinding implements ViewBinding {
  /**
   * This is exposed only through getRoot. Every public field is a child found by id, so none of
   * them refers to the root.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnChangeCert;

  @NonNull
  public final Button btnChangeWorkspace;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final Button btnRemoveCert;

  @NonNull
  public final MaterialCardView localCertCard;

  @NonNull
  public final AppCompatImageView localCertIcon;

  @NonNull
  public final MaterialCardView profileCard;

  /**
   * This is a ConstraintLayout inside the root and separate from rootView. bind finds it by id
   * like the other children.
   */
  @NonNull
  public final ConstraintLayout profileCardContent;

  @NonNull
  public final ProgressBar profileCardProgress;

  @NonNull
  public final TextView tvCurrentWorkspace;

  @NonNull
  public final TextView tvEmail;

  @NonNull
  public final TextView tvLocalCertName;

  @NonNull
  public final TextView tvLocalCertTitle;

  @NonNull
  public final TextView tvLoginPrompt;

  @NonNull
  public final TextView tvName;

  private FragmentProfileBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnChangeCert,
      @NonNull Button btnChangeWorkspace, @NonNull Button btnLogin, @NonNull Button btnLogout,
      @NonNull Button btnRemoveCert, @NonNull MaterialCardView localCertCard,
      @NonNull AppCompatImageView localCertIcon, @NonNull MaterialCardView profileCard,
      @NonNull ConstraintLayout profileCardContent, @NonNull ProgressBar profileCardProgress,
      @NonNull TextView tvCurrentWorkspace, @NonNull TextView tvEmail,
      @NonNull TextView tvLocalCertName, @NonNull TextView tvLocalCertTitle,
      @NonNull TextView tvLoginPrompt, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.btnChangeCert = btnChangeCert;
    this.btnChangeWorkspace = btnChangeWorkspace;
    this.btnLogin = btnLogin;
    this.btnLogout = btnLogout;
    this.btnRemoveCert = btnRemoveCert;
    this.localCertCard = localCertCard;
    this.localCertIcon = localCertIcon;
    this.profileCard = profileCard;
    this.profileCardContent = profileCardContent;
    this.profileCardProgress = profileCardProgress;
    this.tvCurrentWorkspace = tvCurrentWorkspace;
    this.tvEmail = tvEmail;
    this.tvLocalCertName = tvLocalCertName;
    this.tvLocalCertTitle = tvLocalCertTitle;
    this.tvLoginPrompt = tvLoginPrompt;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to build layout params for the root. Passing false keeps the inflater
    // from attaching it, so attaching is done in one place below.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    // A true attachToParent with a null parent ends in a NullPointerException from addView, before
    // bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      // Ids are checked in the same order as the fields, and the first missing one ends the
      // search. For example, with both btnLogin and tvName absent, the message names btnLogin.
      id = R.id.btnChangeCert;
      Button btnChangeCert = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeCert == null) {
        break missingId;
      }

      id = R.id.btnChangeWorkspace;
      Button btnChangeWorkspace = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeWorkspace == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnRemoveCert;
      Button btnRemoveCert = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveCert == null) {
        break missingId;
      }

      id = R.id.localCertCard;
      MaterialCardView localCertCard = ViewBindings.findChildViewById(rootView, id);
      if (localCertCard == null) {
        break missingId;
      }

      id = R.id.localCertIcon;
      AppCompatImageView localCertIcon = ViewBindings.findChildViewById(rootView, id);
      if (localCertIcon == null) {
        break missingId;
      }

      id = R.id.profileCard;
      MaterialCardView profileCard = ViewBindings.findChildViewById(rootView, id);
      if (profileCard == null) {
        break missingId;
      }

      // This is looked up by id even though it has the same type as the root. It must be a
      // descendant with its own id, not the root itself.
      id = R.id.profileCardContent;
      ConstraintLayout profileCardContent = ViewBindings.findChildViewById(rootView, id);
      if (profileCardContent == null) {
        break missingId;
      }

      id = R.id.profileCardProgress;
      ProgressBar profileCardProgress = ViewBindings.findChildViewById(rootView, id);
      if (profileCardProgress == null) {
        break missingId;
      }

      id = R.id.tvCurrentWorkspace;
      TextView tvCurrentWorkspace = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentWorkspace == null) {
        break missingId;
      }

      id = R.id.tvEmail;
      TextView tvEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvEmail == null) {
        break missingId;
      }

      id = R.id.tvLocalCertName;
      TextView tvLocalCertName = ViewBindings.findChildViewById(rootView, id);
      if (tvLocalCertName == null) {
        break missingId;
      }

      id = R.id.tvLocalCertTitle;
      TextView tvLocalCertTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLocalCertTitle == null) {
        break missingId;
      }

      id = R.id.tvLoginPrompt;
      TextView tvLoginPrompt = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginPrompt == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // The root cast comes last, so a root of another type is only detected after all sixteen
      // lookups pass, and it shows up as a ClassCastException rather than the missing-view error.
      return new FragmentProfileBinding((ConstraintLayout) rootView, btnChangeCert,
          btnChangeWorkspace, btnLogin, btnLogout, btnRemoveCert, localCertCard, localCertIcon,
          profileCard, profileCardContent, profileCardProgress, tvCurrentWorkspace, tvEmail,
          tvLocalCertName, tvLocalCertTitle, tvLoginPrompt, tvName);
    }
    // id still holds the failed lookup. For example, when the email text is absent it is
    // R.id.tvEmail, and getResourceName gives the package:id/tvEmail form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
