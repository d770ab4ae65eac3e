/*
 * Declares the abstract binding for the cert_upload layout: public final references to its views
 * and to the bindings of two included layouts, header and overlay, all set once through the
 * constructor. Static inflate and bind methods create a binding for that layout or attach one to
 * an inflated view. Each shorter form delegates to a longer one, passing DataBindingUtil's default
 * component.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvinex.smartexp.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.radiobutton.MaterialRadioButton;

public abstract class CertUploadBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout bodyWrapper;

  @NonNull
  public final MaterialButton certChangeButton;

  @NonNull
  public final ConstraintLayout certUploadBody;

  @NonNull
  public final ConstraintLayout certUploadTitle;

  @NonNull
  public final AppCompatTextView changeCertErrorText;

  @NonNull
  public final AppCompatTextView changeCertText;

  @NonNull
  public final AppCompatTextView changeCertTypeText;

  @NonNull
  public final AppCompatSpinner deviceCertSpinner;

  /**
   * A binding of an included layout rather than a plain view; that layout's own views are reached
   * through it.
   */
  @NonNull
  public final TitleBinding header;

  @NonNull
  public final RecyclerView logList;

  @NonNull
  public final ConstraintLayout logListContainer;

  /**
   * Also the binding of an included layout, not a single view.
   */
  @NonNull
  public final ProgressOverlayBinding overlay;

  @NonNull
  public final MaterialRadioButton radioCertType01;

  @NonNull
  public final MaterialRadioButton radioCertType0d;

  @NonNull
  public final RadioGroup radioGroupChangeCertType;

  /**
   * _localFieldCount tells ViewDataBinding how many observable slots the subclass tracks; the view
   * arguments arrive in this fixed parameter order.
   */
  protected CertUploadBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout bodyWrapper, MaterialButton certChangeButton,
      ConstraintLayout certUploadBody, ConstraintLayout certUploadTitle,
      AppCompatTextView changeCertErrorText, AppCompatTextView changeCertText,
      AppCompatTextView changeCertTypeText, AppCompatSpinner deviceCertSpinner, TitleBinding header,
      RecyclerView logList, ConstraintLayout logListContainer, ProgressOverlayBinding overlay,
      MaterialRadioButton radioCertType01, MaterialRadioButton radioCertType0d,
      RadioGroup radioGroupChangeCertType) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bodyWrapper = bodyWrapper;
    this.certChangeButton = certChangeButton;
    this.certUploadBody = certUploadBody;
    this.certUploadTitle = certUploadTitle;
    this.changeCertErrorText = changeCertErrorText;
    this.changeCertText = changeCertText;
    this.changeCertTypeText = changeCertTypeText;
    this.deviceCertSpinner = deviceCertSpinner;
    this.header = header;
    this.logList = logList;
    this.logListContainer = logListContainer;
    this.overlay = overlay;
    this.radioCertType01 = radioCertType01;
    this.radioCertType0d = radioCertType0d;
    this.radioGroupChangeCertType = radioGroupChangeCertType;
  }

  /**
   * With attachToRoot false, the new view is not added to root, which then only supplies layout
   * parameters.
   */
  @NonNull
  public static CertUploadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CertUploadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.cert_upload and returns the binding created for it, typed
    // as this class.
    return ViewDataBinding.<CertUploadBinding>inflateInternal(inflater, R.layout.cert_upload, root, attachToRoot, component);
  }

  @NonNull
  public static CertUploadBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CertUploadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<CertUploadBinding>inflateInternal(inflater, R.layout.cert_upload, null, false, component);
  }

  /**
   * The view is expected to be the root of an already inflated cert_upload layout.
   */
  @NonNull
  public static CertUploadBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static CertUploadBinding bind(@NonNull View view, @Nullable Object component) {
    // ViewDataBinding.bind is asked for layout R.layout.cert_upload, and its result is cast to
    // this type.
    return (CertUploadBinding)bind(component, view, R.layout.cert_upload);
  }
}
