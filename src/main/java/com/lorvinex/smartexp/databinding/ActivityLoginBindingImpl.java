/*
 * Binds the login screen's views to a LoginViewModel. Five LiveData values (form state, server,
 * username, loading and password) fill the three text fields, their error texts, the progress bar
 * and the login button, and edits in the fields flow back into the three MutableLiveData values.
 * Each change ORs a bit into mDirtyFlags under the object lock. executeBindings takes and clears
 * those bits, derives extra branch bits for values that hang on null checks or the loading flag,
 * and updates only the views whose masks match. Clicks on the login button come back through
 * _internalCallbackOnClick, which calls login on the view model.
 */
package com.lorvinex.smartexp.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvinex.smartexp.R;

public class ActivityLoginBindingImpl extends ActivityLoginBinding implements com.lorvinex.smartexp.generated.callback.OnClickListener.Listener {

    /**
     * No other layouts are included in this one, so mapBindings receives null for includes.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Views that have an id but no bound expression, mapped to their slot in the bindings array:
     * the account icon to 9 and the account name to 10. mapBindings finds the remaining slots 0 to
     * 8 through the views' tags.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.account_icon, 9);
        sViewsWithIds.put(R.id.account_name, 10);
    }
    /**
     * The single click listener for the login button. The constructor creates it with this binding
     * as its Listener and source id 1, and it is attached only during a full rebind (bit 0x40).
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback2;

    public ActivityLoginBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree and returns an array of 11 views indexed by slot,
        // which the private constructor casts into the typed fields.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ActivityLoginBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 5 is the number of LiveData fields this binding observes, matching the local field ids 0
        // to 4 used by updateLiveDataRegistration and onFieldChange.
        super(bindingComponent, root, 5
            , (androidx.appcompat.widget.AppCompatImageView) bindings[9]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[10]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.ProgressBar) bindings[8]
            , (android.widget.Button) bindings[7]
            , (com.google.android.material.textfield.TextInputEditText) bindings[6]
            , (com.google.android.material.textfield.TextInputLayout) bindings[5]
            , (com.google.android.material.textfield.TextInputEditText) bindings[2]
            , (com.google.android.material.textfield.TextInputLayout) bindings[1]
            , (com.google.android.material.textfield.TextInputEditText) bindings[4]
            , (com.google.android.material.textfield.TextInputLayout) bindings[3]
            );
        // Clears the tags that mapBindings used to locate each view, so those views no longer
        // carry binding markers.
        this.container.setTag(null);
        this.loading.setTag(null);
        this.login.setTag(null);
        this.password.setTag(null);
        this.passwordLayout.setTag(null);
        this.server.setTag(null);
        this.serverLayout.setTag(null);
        this.username.setTag(null);
        this.usernameLayout.setTag(null);
        // Ties this binding to the root view so that the base class can find the binding from the
        // view later.
        setRootTag(root);
        // listeners
        mCallback2 = new com.lorvinex.smartexp.generated.callback.OnClickListener(this, 1);
        // Starts with bit 0x40 set, so the first executeBindings fills every view and wires the
        // listeners. This also replaces the -1 that mDirtyFlags starts with.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs. 0x40 is part of every mask tested in executeBindings
                // (0x7f, 0x61, 0x62, 0x64, 0x69, 0x70, 0x60, 0x68), so this one bit makes every
                // value reload, and any bits it overwrites are covered anyway.
                mDirtyFlags = 0x40L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit pending in mDirtyFlags means executeBindings still has work. Each pass
            // resets the field to 0 when it starts.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Returns false for any variable id other than the view model's, so the caller can tell
        // that the variable does not belong to this layout.
        boolean variableSet = true;
        // 2 is the id of the viewmodel variable
        if (2 == variableId) {
            setViewmodel((com.lorvinex.auth.ui.login.LoginViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewmodel(@Nullable com.lorvinex.auth.ui.login.LoginViewModel Viewmodel) {
        // Bit 0x20 makes every view model read in executeBindings run again. That includes
        // fetching the LiveData objects from the new view model and moving the observers onto
        // them.
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        // Property observers of this binding hear that the viewmodel variable changed before the
        // rebind is requested.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    /**
     * Called when an observed LiveData emits. localFieldId is the slot given to
     * updateLiveDataRegistration: 0 form state, 1 server, 2 username, 3 loading, 4 password. A
     * true result tells the base class to schedule executeBindings, and an unknown slot returns
     * false and causes no rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewmodelLoginFormState((androidx.lifecycle.LiveData<com.lorvinex.auth.ui.login.LoginFormState>) object, fieldId);
            case 1 :
                return onChangeViewmodelServer((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 2 :
                return onChangeViewmodelUsername((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 3 :
                return onChangeViewmodelLoading((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 4 :
                return onChangeViewmodelPassword((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewmodelLoginFormState(androidx.lifecycle.LiveData<com.lorvinex.auth.ui.login.LoginFormState> ViewmodelLoginFormState, int fieldId) {
        // fieldId 0 stands for the LiveData value itself changing. Bit 0x1 is caught by mask 0x61
        // to refresh the error texts and by 0x69 to refresh the button's enabled state.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelServer(androidx.lifecycle.MutableLiveData<java.lang.String> ViewmodelServer, int fieldId) {
        // Bit 0x2 drives only the server setText step, through mask 0x62.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelUsername(androidx.lifecycle.MutableLiveData<java.lang.String> ViewmodelUsername, int fieldId) {
        // Bit 0x4 drives only the username setText step, through mask 0x64.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelLoading(androidx.lifecycle.LiveData<java.lang.Boolean> ViewmodelLoading, int fieldId) {
        // Bit 0x8 is in mask 0x68 for the progress bar and in 0x69 for the login button, because
        // the button depends on loading as well.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelPassword(androidx.lifecycle.MutableLiveData<java.lang.String> ViewmodelPassword, int fieldId) {
        // Bit 0x10 drives only the password setText step, through mask 0x70.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes and clears the pending bits in one locked step. A change that arrives during this
        // pass then sets fresh bits and schedules another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Every local starts at null, false or 0. When the view model, a LiveData or its value is
        // null, the reads below are skipped and the views receive these defaults; for example, the
        // login button is passed false and so is the progress bar.
        java.lang.CharSequence viewmodelLoginFormStateServerErrorGetContextGetStringViewmo = null;
        com.lorvinex.auth.ui.login.LoginViewModel viewmodel = mViewmodel;
        java.lang.String viewmodelServerGetValue = null;
        androidx.lifecycle.LiveData<com.lorvinex.auth.ui.login.LoginFormState> viewmodelLoginFormState = null;
        java.lang.String viewmodelUsernameGetValue = null;
        java.lang.Integer viewmodelLoginFormStateServerError = null;
        java.lang.Boolean viewmodelLoading = null;
        java.lang.CharSequence viewmodelLoginFormStateUsernameErrorGetContextGetStringViewmo = null;
        java.lang.CharSequence viewmodelLoginFormStatePasswordErrorGetContextGetStringViewmo = null;
        android.text.TextWatcher viewmodelAfterTextChangedListener = null;
        int androidxDatabindingViewDataBindingSafeUnboxViewmodelLoginFormStatePasswordError = 0;
        boolean viewmodelLoginFormStateIsDataValid = false;
        int androidxDatabindingViewDataBindingSafeUnboxViewmodelLoginFormStateUsernameError = 0;
        com.lorvinex.auth.ui.login.LoginFormState viewmodelLoginFormStateValue = null;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewmodelPassword = null;
        java.lang.String viewmodelPasswordGetValue = null;
        int androidxDatabindingViewDataBindingSafeUnboxViewmodelLoginFormStateServerError = 0;
        java.lang.Integer viewmodelLoginFormStatePasswordError = null;
        java.lang.Integer viewmodelLoginFormStateUsernameError = null;
        boolean viewmodelLoadingSafeUnbox = false;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewmodelLoading1 = null;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewmodelServer = null;
        androidx.lifecycle.MutableLiveData<java.lang.String> viewmodelUsername = null;
        boolean notViewmodelLoading = false;
        boolean viewmodelLoginFormStateServerErrorJavaLangObjectNull = false;
        boolean viewmodelLoginFormStatePasswordErrorJavaLangObjectNull = false;
        boolean viewmodelLoginFormStateUsernameErrorJavaLangObjectNull = false;

        // 0x7f covers the seven input bits 0x1 to 0x40. When none of them is set, the whole read
        // phase is skipped and only branch bits can act.
        if ((dirtyFlags & 0x7fL) != 0) {
            // 0x61 means the form state, the view model or a full invalidate changed. The LiveData
            // is fetched again and re-registered in slot 0 even if it is the same object.
            if ((dirtyFlags & 0x61L) != 0) {
                if (viewmodel != null) {
                    // read viewmodel.loginFormState
                    viewmodelLoginFormState = viewmodel.getLoginFormState();
                }
                // With no view model this registers null, which drops any observer held in slot 0.
                updateLiveDataRegistration(0, viewmodelLoginFormState);
                if(viewmodelLoginFormState != null) {
                    // read viewmodel.loginFormState.getValue()
                    viewmodelLoginFormStateValue = viewmodelLoginFormState.getValue();
                }


                // A null form state value leaves all three error ids null, and null counts as no
                // error below.
                if (viewmodelLoginFormStateValue != null) {
                    // read viewmodel.loginFormState.getValue().serverError
                    viewmodelLoginFormStateServerError = viewmodelLoginFormStateValue.getServerError();
                    // read viewmodel.loginFormState.getValue().passwordError
                    viewmodelLoginFormStatePasswordError = viewmodelLoginFormStateValue.getPasswordError();
                    // read viewmodel.loginFormState.getValue().usernameError
                    viewmodelLoginFormStateUsernameError = viewmodelLoginFormStateValue.getUsernameError();
                }


                // read viewmodel.loginFormState.getValue().serverError != null
                viewmodelLoginFormStateServerErrorJavaLangObjectNull = (viewmodelLoginFormStateServerError) != (null);
                // read viewmodel.loginFormState.getValue().passwordError != null
                viewmodelLoginFormStatePasswordErrorJavaLangObjectNull = (viewmodelLoginFormStatePasswordError) != (null);
                // read viewmodel.loginFormState.getValue().usernameError != null
                viewmodelLoginFormStateUsernameErrorJavaLangObjectNull = (viewmodelLoginFormStateUsernameError) != (null);
                // Derives branch bits. 0x400 means the server error id is present and its string
                // is loaded below, while 0x200 means it is absent. The password error uses
                // 0x4000/0x2000 and the username error uses 0x1000/0x800 in the same way.
                if((dirtyFlags & 0x61L) != 0) {
                    if(viewmodelLoginFormStateServerErrorJavaLangObjectNull) {
                            dirtyFlags |= 0x400L;
                    }
                    else {
                            dirtyFlags |= 0x200L;
                    }
                }
                if((dirtyFlags & 0x61L) != 0) {
                    if(viewmodelLoginFormStatePasswordErrorJavaLangObjectNull) {
                            dirtyFlags |= 0x4000L;
                    }
                    else {
                            dirtyFlags |= 0x2000L;
                    }
                }
                if((dirtyFlags & 0x61L) != 0) {
                    if(viewmodelLoginFormStateUsernameErrorJavaLangObjectNull) {
                            dirtyFlags |= 0x1000L;
                    }
                    else {
                            dirtyFlags |= 0x800L;
                    }
                }
            }
            // The server text is re-read when its LiveData, the view model or a full invalidate
            // changed (0x62). Username (0x64) and password (0x70) follow the same pattern in their
            // own slots.
            if ((dirtyFlags & 0x62L) != 0) {
                if (viewmodel != null) {
                    // read viewmodel.server
                    viewmodelServer = viewmodel.getServer();
                }
                updateLiveDataRegistration(1, viewmodelServer);
                if(viewmodelServer != null) {
                    // read viewmodel.server.getValue()
                    viewmodelServerGetValue = viewmodelServer.getValue();
                }
            }
            if ((dirtyFlags & 0x64L) != 0) {
                if (viewmodel != null) {
                    // read viewmodel.username
                    viewmodelUsername = viewmodel.getUsername();
                }
                updateLiveDataRegistration(2, viewmodelUsername);
                if(viewmodelUsername != null) {
                    // read viewmodel.username.getValue()
                    viewmodelUsernameGetValue = viewmodelUsername.getValue();
                }
            }
            // 0x69 joins the loading bit with the form-state bits because the login button's
            // enabled state depends on both.
            if ((dirtyFlags & 0x69L) != 0) {
                if (viewmodel != null) {
                    // read viewmodel.loading
                    viewmodelLoading1 = viewmodel.getLoading();
                }
                updateLiveDataRegistration(3, viewmodelLoading1);
                if(viewmodelLoading1 != null) {
                    // read viewmodel.loading.getValue()
                    viewmodelLoading = viewmodelLoading1.getValue();
                }


                // read safeUnbox(viewmodel.loading.getValue())
                viewmodelLoadingSafeUnbox = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelLoading);
                // read !safeUnbox(viewmodel.loading.getValue())
                notViewmodelLoading = !viewmodelLoadingSafeUnbox;
                // 0x100 is set when not loading and 0x80 when loading. Only 0x100 leads on to
                // reading isDataValid.
                if((dirtyFlags & 0x69L) != 0) {
                    if(notViewmodelLoading) {
                            dirtyFlags |= 0x100L;
                    }
                    else {
                            dirtyFlags |= 0x80L;
                    }
                }
            }
            if ((dirtyFlags & 0x70L) != 0) {
                if (viewmodel != null) {
                    // read viewmodel.password
                    viewmodelPassword = viewmodel.getPassword();
                }
                updateLiveDataRegistration(4, viewmodelPassword);
                if(viewmodelPassword != null) {
                    // read viewmodel.password.getValue()
                    viewmodelPasswordGetValue = viewmodelPassword.getValue();
                }
            }
            // The after-text-changed listener is a plain getter, not LiveData. Only a new view
            // model or a full invalidate (0x60) re-reads it.
            if ((dirtyFlags & 0x60L) != 0) {
                if (viewmodel != null) {
                    // read viewmodel.afterTextChangedListener
                    viewmodelAfterTextChangedListener = viewmodel.getAfterTextChangedListener();
                }
            }
        }
        // Runs only when not loading. The form state is fetched and registered again here because
        // this branch can be reached through the loading bit alone, when the 0x61 block above did
        // not run and the value was never read.
        if ((dirtyFlags & 0x100L) != 0) {



                if (viewmodel != null) {
                    // read viewmodel.loginFormState
                    viewmodelLoginFormState = viewmodel.getLoginFormState();
                }
                updateLiveDataRegistration(0, viewmodelLoginFormState);
                if(viewmodelLoginFormState != null) {
                    // read viewmodel.loginFormState.getValue()
                    viewmodelLoginFormStateValue = viewmodelLoginFormState.getValue();
                }


                // A missing form state value leaves isDataValid false, which keeps the button
                // disabled.
                if (viewmodelLoginFormStateValue != null) {
                    // read viewmodel.loginFormState.getValue().isDataValid()
                    viewmodelLoginFormStateIsDataValid = viewmodelLoginFormStateValue.isDataValid();
                }
        }
        // The error is a string resource id. It is unboxed and resolved through the root view's
        // context only when present; for example, a non-null serverError id becomes that
        // resource's text for the server layout.
        if ((dirtyFlags & 0x400L) != 0) {



                // read safeUnbox(viewmodel.loginFormState.getValue().serverError)
                androidxDatabindingViewDataBindingSafeUnboxViewmodelLoginFormStateServerError = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelLoginFormStateServerError);


                // read getContext().getString(safeUnbox(viewmodel.loginFormState.getValue().serverError))
                viewmodelLoginFormStateServerErrorGetContextGetStringViewmo = getRoot().getContext().getString(androidxDatabindingViewDataBindingSafeUnboxViewmodelLoginFormStateServerError);
        }
        // Same lookup for the password error, gated by branch bit 0x4000.
        if ((dirtyFlags & 0x4000L) != 0) {



                // read safeUnbox(viewmodel.loginFormState.getValue().passwordError)
                androidxDatabindingViewDataBindingSafeUnboxViewmodelLoginFormStatePasswordError = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelLoginFormStatePasswordError);


                // read getContext().getString(safeUnbox(viewmodel.loginFormState.getValue().passwordError))
                viewmodelLoginFormStatePasswordErrorGetContextGetStringViewmo = getRoot().getContext().getString(androidxDatabindingViewDataBindingSafeUnboxViewmodelLoginFormStatePasswordError);
        }
        // Same lookup for the username error, gated by branch bit 0x1000.
        if ((dirtyFlags & 0x1000L) != 0) {



                // read safeUnbox(viewmodel.loginFormState.getValue().usernameError)
                androidxDatabindingViewDataBindingSafeUnboxViewmodelLoginFormStateUsernameError = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelLoginFormStateUsernameError);


                // read getContext().getString(safeUnbox(viewmodel.loginFormState.getValue().usernameError))
                viewmodelLoginFormStateUsernameErrorGetContextGetStringViewmo = getRoot().getContext().getString(androidxDatabindingViewDataBindingSafeUnboxViewmodelLoginFormStateUsernameError);
        }
        // The progress bar follows only loading, the view model and a full invalidate (0x68), not
        // the form state. safeUnbox turns a null loading value into false.
        if ((dirtyFlags & 0x68L) != 0) {
            com.lorvinex.util.BindingAdaptersKt.goneUnless(this.loading, viewmodelLoadingSafeUnbox);
        }
        if ((dirtyFlags & 0x61L) != 0) {
            // an absent error clears the field's error text
            if(!viewmodelLoginFormStateServerErrorJavaLangObjectNull) {
                viewmodelLoginFormStateServerErrorGetContextGetStringViewmo = "";
            }
            if(!viewmodelLoginFormStateUsernameErrorJavaLangObjectNull) {
                viewmodelLoginFormStateUsernameErrorGetContextGetStringViewmo = "";
            }
            if(!viewmodelLoginFormStatePasswordErrorJavaLangObjectNull) {
                viewmodelLoginFormStatePasswordErrorGetContextGetStringViewmo = "";
            }
        }
        if ((dirtyFlags & 0x69L) != 0) {
            // The button ends up enabled only when not loading and the form state reports valid
            // data. With loading false and isDataValid true, the 0x100 branch yields true. With
            // loading true, bit 0x80 is set instead, isDataValid stays false and the button is
            // disabled whatever the form holds.
            this.login.setEnabled(viewmodelLoginFormStateIsDataValid);
        }
        // Only a full invalidate attaches the click listener and the three inverse watchers, and
        // they stay attached across later passes. Each watcher calls the matching
        // InverseBindingListener when its field's text changes.
        if ((dirtyFlags & 0x40L) != 0) {
            this.login.setOnClickListener(mCallback2);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.password, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, passwordandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.server, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, serverandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.username, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, usernameandroidTextAttrChanged);
        }
        if ((dirtyFlags & 0x70L) != 0) {
            // The adapter's setText leaves the field untouched when its text already matches.
            // Writing back the value that the inverse listener just stored therefore does not
            // reset the cursor or start another round.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.password, viewmodelPasswordGetValue);
        }
        // The old watcher is removed from all three fields before the new one is stored and added,
        // so swapping view models never leaves two after-text-changed watchers on a field.
        if ((dirtyFlags & 0x60L) != 0) {
            this.password.removeTextChangedListener(mBoundAfterTextChangedListener);
            this.server.removeTextChangedListener(mBoundAfterTextChangedListener);
            this.username.removeTextChangedListener(mBoundAfterTextChangedListener);
            mBoundAfterTextChangedListener = viewmodelAfterTextChangedListener;
            this.password.addTextChangedListener(viewmodelAfterTextChangedListener);
            this.server.addTextChangedListener(viewmodelAfterTextChangedListener);
            this.username.addTextChangedListener(viewmodelAfterTextChangedListener);
        }
        // All three layouts get setError in the same pass, so clearing one error and showing
        // another happen together whenever the form state, the view model or a full invalidate
        // changes.
        if ((dirtyFlags & 0x61L) != 0) {
            this.passwordLayout.setError(viewmodelLoginFormStatePasswordErrorGetContextGetStringViewmo);
            this.serverLayout.setError(viewmodelLoginFormStateServerErrorGetContextGetStringViewmo);
            this.usernameLayout.setError(viewmodelLoginFormStateUsernameErrorGetContextGetStringViewmo);
        }
        if ((dirtyFlags & 0x62L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.server, viewmodelServerGetValue);
        }
        if ((dirtyFlags & 0x64L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.username, viewmodelUsernameGetValue);
        }
    }
    /**
     * Every click from mCallback2 arrives here, and sourceId is not checked because there is only
     * one callback. With no view model bound, the click does nothing.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // viewmodel
        com.lorvinex.auth.ui.login.LoginViewModel viewmodel = mViewmodel;
        // viewmodel != null
        boolean viewmodelJavaLangObjectNull = false;



        viewmodelJavaLangObjectNull = (viewmodel) != (null);
        if (viewmodelJavaLangObjectNull) {


            viewmodel.login();
        }
    }
    // Inverse Binding Event Handlers
    private androidx.databinding.InverseBindingListener passwordandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        // Runs when the password field's text changes. It reads the current text and stores it
        // into viewmodel.password; with no view model or a null LiveData, the edit is dropped.
        // Storing the value fires onFieldChange for slot 4, which schedules a pass that writes the
        // same text back.
        @Override
        public void onChange() {
            // Inverse of viewmodel.password.getValue()
            //         is viewmodel.password.setValue((java.lang.String) callbackArg_0)
            java.lang.String callbackArg0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(password);
            // viewmodel != null
            boolean viewmodelJavaLangObjectNull = false;
            // viewmodel.password != null
            boolean viewmodelPasswordJavaLangObjectNull = false;
            // viewmodel
            com.lorvinex.auth.ui.login.LoginViewModel viewmodel = mViewmodel;
            // viewmodel.password
            androidx.lifecycle.MutableLiveData<java.lang.String> viewmodelPassword = null;



            viewmodelJavaLangObjectNull = (viewmodel) != (null);
            if (viewmodelJavaLangObjectNull) {


                viewmodelPassword = viewmodel.getPassword();
                viewmodelPasswordJavaLangObjectNull = (viewmodelPassword) != (null);
                if (viewmodelPasswordJavaLangObjectNull) {




                    viewmodelPassword.setValue(((java.lang.String) callbackArg0));
                }
            }
        }
    };
    /**
     * Same write-back for the server field into viewmodel.server, which then fires slot 1.
     */
    private androidx.databinding.InverseBindingListener serverandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewmodel.server.getValue()
            //         is viewmodel.server.setValue((java.lang.String) callbackArg_0)
            java.lang.String callbackArg0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(server);
            // viewmodel.server
            androidx.lifecycle.MutableLiveData<java.lang.String> viewmodelServer = null;
            // viewmodel != null
            boolean viewmodelJavaLangObjectNull = false;
            // viewmodel
            com.lorvinex.auth.ui.login.LoginViewModel viewmodel = mViewmodel;
            // viewmodel.server != null
            boolean viewmodelServerJavaLangObjectNull = false;



            viewmodelJavaLangObjectNull = (viewmodel) != (null);
            if (viewmodelJavaLangObjectNull) {


                viewmodelServer = viewmodel.getServer();
                viewmodelServerJavaLangObjectNull = (viewmodelServer) != (null);
                if (viewmodelServerJavaLangObjectNull) {




                    viewmodelServer.setValue(((java.lang.String) callbackArg0));
                }
            }
        }
    };
    /**
     * Same write-back for the username field into viewmodel.username, which then fires slot 2.
     */
    private androidx.databinding.InverseBindingListener usernameandroidTextAttrChanged = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewmodel.username.getValue()
            //         is viewmodel.username.setValue((java.lang.String) callbackArg_0)
            java.lang.String callbackArg0 = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(username);
            // viewmodel != null
            boolean viewmodelJavaLangObjectNull = false;
            // viewmodel
            com.lorvinex.auth.ui.login.LoginViewModel viewmodel = mViewmodel;
            // viewmodel.username
            androidx.lifecycle.MutableLiveData<java.lang.String> viewmodelUsername = null;
            // viewmodel.username != null
            boolean viewmodelUsernameJavaLangObjectNull = false;



            viewmodelJavaLangObjectNull = (viewmodel) != (null);
            if (viewmodelJavaLangObjectNull) {


                viewmodelUsername = viewmodel.getUsername();
                viewmodelUsernameJavaLangObjectNull = (viewmodelUsername) != (null);
                if (viewmodelUsernameJavaLangObjectNull) {




                    viewmodelUsername.setValue(((java.lang.String) callbackArg0));
                }
            }
        }
    };
    // the after-text-changed watcher currently attached to the three fields
    private android.text.TextWatcher mBoundAfterTextChangedListener;
    // dirty flag
    private  long mDirtyFlags = -1L;
}
