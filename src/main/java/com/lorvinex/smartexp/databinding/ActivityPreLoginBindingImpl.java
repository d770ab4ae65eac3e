/*
 * Keeps the pre-login screen's views in step with a PreLoginViewModel and sends user input back to
 * it. Six LiveData objects are each observed through a numbered slot; a change in one sets a
 * single low bit in mDirtyFlags, setting the viewmodel sets 0x40 and a full invalidation sets
 * 0x80, and each of these asks the library to run executeBindings. That method takes and clears
 * the flags, recomputes only the expressions whose mask overlaps the set bits, and writes the
 * results into the views: visibility and enabled state of both login buttons, the two spinners,
 * the server field text and its error. Text typed into the server field is written back to
 * viewmodel.server, and the two buttons reach the viewmodel's login methods through numbered click
 * callbacks.
 */
package com.lorvinex.smartexp.databinding;

import android.text.TextWatcher;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.lorvinex.auth.ui.prelogin.PreLoginFormState;
import com.lorvinex.auth.ui.prelogin.PreLoginViewModel;
import com.lorvinex.smartexp.R;
import com.lorvinex.util.BindingAdaptersKt;

/**
 * Implementing the callback listener lets a click on either login button arrive in
 * _internalCallbackOnClick carrying the id its listener was created with.
 */
public class ActivityPreLoginBindingImpl extends ActivityPreLoginBinding implements com.lorvinex.smartexp.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views 9 to 13 are located by id only; they are exposed as fields but no expression
        // writes to them, so the constructor clears no tags on them.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.account_icon, 9);
        sViewsWithIds.put(R.id.account_name, 10);
        sViewsWithIds.put(R.id.buttonBarrier, 11);
        sViewsWithIds.put(R.id.offlineDividerLine, 12);
        sViewsWithIds.put(R.id.useOfflineMode, 13);
    }
    /**
     * Click listener for loginPasskey, created with id 1; mCallback10 belongs to loginPassword
     * with id 2.
     */
    @NonNull
    private final android.view.View.OnClickListener mCallback9;
    @NonNull
    private final android.view.View.OnClickListener mCallback10;
    // writes text typed into the server field back to viewmodel.server
    private InverseBindingListener serverandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // The field's current text is read as a String; if there is no viewmodel or its server
            // LiveData is null, the typed text is dropped rather than stored.
            String textString = TextViewBindingAdapter.getTextString(server);
            PreLoginViewModel viewmodel = mViewmodel;
            if (viewmodel != null) {
                MutableLiveData<String> viewmodelServer = viewmodel.getServer();
                if (viewmodelServer != null) {
                    // setValue makes the LiveData notify its observers, which sets bit 0x2 through
                    // onChangeViewmodelServer, so the next pass writes the same text back into the
                    // field.
                    viewmodelServer.setValue(textString);
                }
            }
        }
    };
    // the after-text-changed watcher currently attached to the server field
    private TextWatcher mBoundAfterTextChangedListener;
    // each bit marks a binding expression that needs to be re-evaluated
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ActivityPreLoginBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks root and fills a 14-entry array: entries 0 to 8 are the views bound to
        // expressions, 9 to 13 come from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private ActivityPreLoginBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 6 is the number of LiveData slots, matching cases 0 to 5 of onFieldChange and the slot
        // numbers passed to updateLiveDataRegistration.
        super(bindingComponent, root, 6
            , (androidx.appcompat.widget.AppCompatImageView) bindings[9]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[10]
            , (androidx.constraintlayout.widget.Barrier) bindings[11]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[5]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.ProgressBar) bindings[8]
            , (android.widget.Button) bindings[4]
            , (android.widget.Button) bindings[7]
            , (android.view.View) bindings[12]
            , (com.google.android.material.textfield.TextInputEditText) bindings[2]
            , (android.widget.TextView) bindings[6]
            , (android.widget.ProgressBar) bindings[3]
            , (com.google.android.material.textfield.TextInputLayout) bindings[1]
            , (com.google.android.material.button.MaterialButton) bindings[13]
            );
        // Clears the tags that marked these nine views for binding, now that each is held in a
        // field.
        this.buttonDivider.setTag(null);
        this.container.setTag(null);
        this.loading.setTag(null);
        this.loginPasskey.setTag(null);
        this.loginPassword.setTag(null);
        this.server.setTag(null);
        this.serverError.setTag(null);
        this.serverInfoLoading.setTag(null);
        this.serverLayout.setTag(null);
        // Links root to this binding, so a later lookup of the binding from that view returns this
        // instance.
        setRootTag(root);
        // The ids 1 and 2 given here select the case that runs in _internalCallbackOnClick.
        mCallback9 = new com.lorvinex.smartexp.generated.callback.OnClickListener(this, 1);
        mCallback10 = new com.lorvinex.smartexp.generated.callback.OnClickListener(this, 2);
        // Schedules the first full pass; none of the views show viewmodel data until
        // executeBindings has run.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwriting with 0x80 alone is enough, because every low-bit mask tested in
                // executeBindings includes 0x80, so the next pass recomputes and reapplies
                // everything, including the listener setup that is guarded by 0x80 only.
                mDirtyFlags = 0x80L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending, including the all-ones value the field starts with.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Unknown ids return false, so the caller can tell that the variable does not belong to
        // this layout.
        boolean variableSet = true;
        // 2 is the id of the "viewmodel" variable
        if (2 == variableId) {
            setViewmodel((com.lorvinex.auth.ui.prelogin.PreLoginViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewmodel(@Nullable com.lorvinex.auth.ui.prelogin.PreLoginViewModel Viewmodel) {
        // The field is written before the flag so the pass requested below reads the new
        // viewmodel; 0x40 is in every mask except the 0x80-only listener setup, so all expressions
        // rerun and each LiveData slot is re-registered against the new object.
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        // 2 is the viewmodel's id, so anything listening for property changes on this binding
        // learns of the switch.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot number that executeBindings passed to
        // updateLiveDataRegistration; returning true makes the library schedule a rebind, while an
        // unknown slot returns false and the change is ignored.
        switch (localFieldId) {
            case 0 :
                return onChangeViewmodelLoginFormState((androidx.lifecycle.LiveData<com.lorvinex.auth.ui.prelogin.PreLoginFormState>) object, fieldId);
            case 1 :
                return onChangeViewmodelServer((androidx.lifecycle.MutableLiveData<java.lang.String>) object, fieldId);
            case 2 :
                return onChangeViewmodelLoading((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 3 :
                return onChangeViewmodelServerCheckFailed((androidx.lifecycle.MediatorLiveData<java.lang.Boolean>) object, fieldId);
            case 4 :
                return onChangeViewmodelPasskeyCheckLoading((androidx.lifecycle.MediatorLiveData<java.lang.Boolean>) object, fieldId);
            case 5 :
                return onChangeViewmodelPasskeyAvailable((androidx.lifecycle.MediatorLiveData<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewmodelLoginFormState(androidx.lifecycle.LiveData<com.lorvinex.auth.ui.prelogin.PreLoginFormState> ViewmodelLoginFormState, int fieldId) {
        // A LiveData change arrives with fieldId 0; any other id is not treated as a change, and
        // no bit is set.
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            // Bit 0x1 feeds masks 0xc1 (server error text), 0xc5 (password button enabled) and
            // 0xd9 (password button visibility).
            mDirtyFlags |= 0x1L;
        }
        return true;
    }
    private boolean onChangeViewmodelServer(androidx.lifecycle.MutableLiveData<java.lang.String> ViewmodelServer, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            // Bit 0x2 feeds only mask 0xc2, so a server value change just rewrites the field's
            // text.
            mDirtyFlags |= 0x2L;
        }
        return true;
    }
    private boolean onChangeViewmodelLoading(androidx.lifecycle.LiveData<java.lang.Boolean> ViewmodelLoading, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            // Bit 0x4 feeds masks 0xc4 (main spinner and passkey enabled) and 0xc5 (password
            // enabled); a loading change alone leaves dirty bits 0x4, so only those three view
            // updates run.
            mDirtyFlags |= 0x4L;
        }
        return true;
    }
    private boolean onChangeViewmodelServerCheckFailed(androidx.lifecycle.MediatorLiveData<java.lang.Boolean> ViewmodelServerCheckFailed, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            // Bit 0x8 feeds masks 0xc8 (serverError visibility) and 0xd9 (password button
            // visibility).
            mDirtyFlags |= 0x8L;
        }
        return true;
    }
    private boolean onChangeViewmodelPasskeyCheckLoading(androidx.lifecycle.MediatorLiveData<java.lang.Boolean> ViewmodelPasskeyCheckLoading, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            // Bit 0x10 feeds masks 0xd0 (serverInfoLoading), 0xd9 and 0xf0, because both buttons'
            // visibility depends on the passkey check.
            mDirtyFlags |= 0x10L;
        }
        return true;
    }
    private boolean onChangeViewmodelPasskeyAvailable(androidx.lifecycle.MediatorLiveData<java.lang.Boolean> ViewmodelPasskeyAvailable, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            // Bit 0x20 feeds only mask 0xf0: the passkey button and its divider.
            mDirtyFlags |= 0x20L;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and cleared under the lock, so a change arriving while this pass
        // runs sets fresh bits and triggers another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Read once, so every expression in this pass uses the same viewmodel even if setViewmodel
        // runs meanwhile.
        PreLoginViewModel viewmodel = mViewmodel;
        LiveData<PreLoginFormState> viewmodelLoginFormState;
        PreLoginFormState viewmodelLoginFormStateValue;
        Integer viewmodelServerError;
        boolean hasServerError;
        boolean dataValid;
        String viewmodelServerValue;
        boolean isLoading;
        boolean notLoading;
        boolean loginPasskeyEnabled;
        MediatorLiveData<Boolean> viewmodelServerCheckFailed;
        Boolean viewmodelServerCheckFailedValue;
        int serverErrorVisibility;
        MediatorLiveData<Boolean> viewmodelPasskeyCheckLoading;
        Boolean viewmodelPasskeyCheckLoadingValue;
        boolean passkeyAvailable;
        TextWatcher viewmodelAfterTextChangedListener;
        boolean passkeyCheckLoading;

        // The setters and onChange methods set only bits 0x1 to 0x80; the higher bits are added to
        // the local copy during this pass to record which side of a conditional was taken, so
        // values needed only by that side are read later, for example 0x2000 when a server error
        // exists or 0x8000 when the data is valid.
        if ((dirtyFlags & 0xffL) != 0) {

            if ((dirtyFlags & 0xd9L) != 0) {
                if (viewmodel != null) {
                    // read viewmodel.loginFormState
                    viewmodelLoginFormState = viewmodel.getLoginFormState();
                } else {
                    viewmodelLoginFormState = null;
                }
                // Moves slot 0's observer onto the current LiveData; passing null when there is no
                // viewmodel leaves the slot unobserved, and the values below fall back to null and
                // false.
                updateLiveDataRegistration(0, viewmodelLoginFormState);

                if (viewmodelLoginFormState != null) {
                    // read viewmodel.loginFormState.getValue()
                    viewmodelLoginFormStateValue = viewmodelLoginFormState.getValue();
                } else {
                    viewmodelLoginFormStateValue = null;
                }

                if ((dirtyFlags & 0xc1L) != 0) {
                    if (viewmodelLoginFormStateValue != null) {
                        // read viewmodel.loginFormState.getValue().getServerError()
                        viewmodelServerError = viewmodelLoginFormStateValue.getServerError();
                    } else {
                        viewmodelServerError = null;
                    }

                    // A non-null string resource id means there is an error; 0x2000 tells a later
                    // step to look up its text, while 0x1000 means an empty text will be shown.
                    hasServerError = viewmodelServerError != null;
                    if((dirtyFlags & 0xc1L) != 0) {
                        if(hasServerError) {
                                dirtyFlags |= 0x2000L;
                        }
                        else {
                                dirtyFlags |= 0x1000L;
                        }
                    }
                } else {
                    hasServerError = false;
                    viewmodelServerError = null;
                }

                if (viewmodelLoginFormStateValue != null) {
                    // read viewmodel.loginFormState.getValue().isDataValid()
                    dataValid = viewmodelLoginFormStateValue.isDataValid();
                } else {
                    // A missing form state counts as invalid, which keeps the password button
                    // disabled and hidden.
                    dataValid = false;
                }

                if ((dirtyFlags & 0xd9L) != 0) {
                    if(dataValid) {
                            dirtyFlags |= 0x8000L;
                    }
                    else {
                            dirtyFlags |= 0x4000L;
                    }
                }
            } else {
                dataValid = false;
                hasServerError = false;
                viewmodelLoginFormState = null;
                viewmodelLoginFormStateValue = null;
                viewmodelServerError = null;
            }

            if ((dirtyFlags & 0xc2L) != 0) {
                MutableLiveData<String> viewmodelServer;
                if (viewmodel != null) {
                    // read viewmodel.server
                    viewmodelServer = viewmodel.getServer();
                } else {
                    viewmodelServer = null;
                }
                updateLiveDataRegistration(1, viewmodelServer);

                if (viewmodelServer != null) {
                    // read viewmodel.server.getValue()
                    viewmodelServerValue = viewmodelServer.getValue();
                } else {
                    viewmodelServerValue = null;
                }
            } else {
                viewmodelServerValue = null;
            }

            if ((dirtyFlags & 0xc5L) != 0) {
                LiveData<Boolean> viewmodelLoading;
                if (viewmodel != null) {
                    // read viewmodel.loading
                    viewmodelLoading = viewmodel.getLoading();
                } else {
                    viewmodelLoading = null;
                }
                updateLiveDataRegistration(2, viewmodelLoading);

                // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.loading.getValue())
                isLoading = ViewDataBinding.safeUnbox(viewmodelLoading != null ? viewmodelLoading.getValue() : null);
                notLoading = !isLoading;
                if((dirtyFlags & 0xc5L) != 0) {
                    if(notLoading) {
                            dirtyFlags |= 0x800L;
                    }
                    else {
                            dirtyFlags |= 0x400L;
                    }
                }

                if((dirtyFlags & 0xc4L) != 0) {
                    // The passkey button's enabled state follows only the loading flag, not form
                    // validity.
                    loginPasskeyEnabled = ViewDataBinding.safeUnbox(Boolean.valueOf(notLoading));
                } else {
                    loginPasskeyEnabled = false;
                }
            } else {
                isLoading = false;
                loginPasskeyEnabled = false;
                notLoading = false;
            }

            if ((dirtyFlags & 0xc8L) != 0) {
                if (viewmodel != null) {
                    // read viewmodel.serverCheckFailed
                    viewmodelServerCheckFailed = viewmodel.getServerCheckFailed();
                } else {
                    viewmodelServerCheckFailed = null;
                }
                updateLiveDataRegistration(3, viewmodelServerCheckFailed);

                if (viewmodelServerCheckFailed != null) {
                    viewmodelServerCheckFailedValue = viewmodelServerCheckFailed.getValue();
                } else {
                    viewmodelServerCheckFailedValue = null;
                }

                // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.serverCheckFailed.getValue())
                boolean serverCheckFailed = ViewDataBinding.safeUnbox(viewmodelServerCheckFailedValue);
                if((dirtyFlags & 0xc8L) != 0) {
                    if(serverCheckFailed) {
                            dirtyFlags |= 0x800000L;
                    }
                    else {
                            dirtyFlags |= 0x400000L;
                    }
                }

                // read serverCheckFailed ? View.VISIBLE : View.GONE
                serverErrorVisibility = serverCheckFailed ? View.VISIBLE : View.GONE;
            } else {
                // 0 is a placeholder that is never applied: serverError's visibility is written
                // only when mask 0xc8 is set, which takes the branch above.
                serverErrorVisibility = 0;
                viewmodelServerCheckFailed = null;
                viewmodelServerCheckFailedValue = null;
            }

            // read viewmodel.getAfterTextChangedListener()
            viewmodelAfterTextChangedListener = (dirtyFlags & 0xc0L) != 0 && viewmodel != null ? viewmodel.getAfterTextChangedListener() : null;

            if ((dirtyFlags & 0xd0L) != 0) {
                if (viewmodel != null) {
                    // read viewmodel.passkeyCheckLoading
                    viewmodelPasskeyCheckLoading = viewmodel.getPasskeyCheckLoading();
                } else {
                    viewmodelPasskeyCheckLoading = null;
                }
                updateLiveDataRegistration(4, viewmodelPasskeyCheckLoading);

                if (viewmodelPasskeyCheckLoading != null) {
                    viewmodelPasskeyCheckLoadingValue = viewmodelPasskeyCheckLoading.getValue();
                } else {
                    viewmodelPasskeyCheckLoadingValue = null;
                }

                // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.passkeyCheckLoading.getValue())
                passkeyCheckLoading = ViewDataBinding.safeUnbox(viewmodelPasskeyCheckLoadingValue);
            } else {
                passkeyCheckLoading = false;
                viewmodelPasskeyCheckLoading = null;
                viewmodelPasskeyCheckLoadingValue = null;
            }

            if ((dirtyFlags & 0xf0L) != 0) {
                MediatorLiveData<Boolean> viewmodelPasskeyAvailable;
                if (viewmodel != null) {
                    // read viewmodel.passkeyAvailable
                    viewmodelPasskeyAvailable = viewmodel.getPasskeyAvailable();
                } else {
                    viewmodelPasskeyAvailable = null;
                }
                // Slot 5; the true/false bits set next decide whether the passkey check state must
                // be read for the passkey button.
                updateLiveDataRegistration(5, viewmodelPasskeyAvailable);

                // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.passkeyAvailable.getValue())
                passkeyAvailable = ViewDataBinding.safeUnbox(viewmodelPasskeyAvailable != null ? viewmodelPasskeyAvailable.getValue() : null);
                if((dirtyFlags & 0xf0L) != 0) {
                    if(passkeyAvailable) {
                            dirtyFlags |= 0x20000L;
                    }
                    else {
                            dirtyFlags |= 0x10000L;
                    }
                }
            } else {
                passkeyAvailable = false;
            }
        } else {
            passkeyAvailable = false;
            isLoading = false;
            loginPasskeyEnabled = false;
            notLoading = false;
            serverErrorVisibility = 0;
            dataValid = false;
            hasServerError = false;
            passkeyCheckLoading = false;
            viewmodelLoginFormState = null;
            viewmodelPasskeyCheckLoading = null;
            viewmodelServerValue = null;
            viewmodelAfterTextChangedListener = null;
            viewmodelServerCheckFailed = null;
            viewmodelServerCheckFailedValue = null;
            viewmodelLoginFormStateValue = null;
            viewmodelServerError = null;
            viewmodelPasskeyCheckLoadingValue = null;
        }
        // Evaluates the true side of !loading ? dataValid : false; when mask 0xd9 was clear above,
        // dataValid would still be false here, so a change of loading from true to false alone
        // (bit 0x4) re-reads the form state before enabling the password button.
        if ((dirtyFlags & 0x800L) != 0) {
            if (viewmodel != null) {
                // read viewmodel.loginFormState
                viewmodelLoginFormState = viewmodel.getLoginFormState();
            }
            updateLiveDataRegistration(0, viewmodelLoginFormState);

            if (viewmodelLoginFormState != null) {
                // read viewmodel.loginFormState.getValue()
                viewmodelLoginFormStateValue = viewmodelLoginFormState.getValue();
            }

            if (viewmodelLoginFormStateValue != null) {
                // read viewmodel.loginFormState.getValue().isDataValid()
                dataValid = viewmodelLoginFormStateValue.isDataValid();
            }
            if((dirtyFlags & 0xd9L) != 0) {
                if(dataValid) {
                        dirtyFlags |= 0x8000L;
                }
                else {
                        dirtyFlags |= 0x4000L;
                }
            }
        }
        String serverErrorText;
        // The message is looked up only when an error id exists; safeUnbox cannot meet null here,
        // because 0x2000 is set only for a non-null id.
        if ((dirtyFlags & 0x2000L) != 0) {
            // read getRoot().getContext().getString(viewmodel.loginFormState.getValue().getServerError())
            int serverErrorRes = ViewDataBinding.safeUnbox(viewmodelServerError);
            serverErrorText = getRoot().getContext().getString(serverErrorRes);
        } else {
            serverErrorText = null;
        }
        boolean notPasskeyCheckLoading;
        // Evaluates the true side of passkeyAvailable ? !passkeyCheckLoading : false, re-reading
        // the check LiveData because mask 0xd0 may not have been set in this pass.
        if ((dirtyFlags & 0x20000L) != 0) {
            if (viewmodel != null) {
                // read viewmodel.passkeyCheckLoading
                viewmodelPasskeyCheckLoading = viewmodel.getPasskeyCheckLoading();
            }
            updateLiveDataRegistration(4, viewmodelPasskeyCheckLoading);

            if (viewmodelPasskeyCheckLoading != null) {
                // read viewmodel.passkeyCheckLoading.getValue()
                viewmodelPasskeyCheckLoadingValue = viewmodelPasskeyCheckLoading.getValue();
            }

            passkeyCheckLoading = ViewDataBinding.safeUnbox(viewmodelPasskeyCheckLoadingValue);
            notPasskeyCheckLoading = !passkeyCheckLoading;
        } else {
            notPasskeyCheckLoading = false;
        }
        // read !loading ? dataValid : false
        boolean loginPasswordEnabled = (dirtyFlags & 0xc5L) != 0 && notLoading ? dataValid : false;
        // Inside mask 0xc1 the error text is either the looked-up message or an empty string;
        // outside it the text is null and not applied.
        if ((dirtyFlags & 0xc1L) != 0) {
            // read hasServerError ? getString(serverError) : ""
            if (!hasServerError) {
                serverErrorText = "";
            }
        } else {
            serverErrorText = null;
        }
        int passkeyVisibility;
        // The passkey button and divider are visible only when a passkey is available and its
        // check is not running; available true with the check still loading gives GONE.
        if ((dirtyFlags & 0xf0L) != 0) {
            // read passkeyAvailable ? !passkeyCheckLoading : false
            boolean showPasskey;
            if (passkeyAvailable) {
                showPasskey = notPasskeyCheckLoading;
            } else {
                showPasskey = false;
            }
            if((dirtyFlags & 0xf0L) != 0) {
                if(showPasskey) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }

            passkeyVisibility = showPasskey ? View.VISIBLE : View.GONE;
        } else {
            passkeyVisibility = 0;
        }
        // True side of dataValid ? !passkeyCheckLoading : false; if no LiveData is reachable it
        // falls back to the value read earlier in this pass.
        if ((dirtyFlags & 0x8000L) != 0) {
            if (viewmodel != null) {
                // read viewmodel.passkeyCheckLoading
                viewmodelPasskeyCheckLoading = viewmodel.getPasskeyCheckLoading();
            }
            updateLiveDataRegistration(4, viewmodelPasskeyCheckLoading);

            // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.passkeyCheckLoading.getValue())
            passkeyCheckLoading = ViewDataBinding.safeUnbox(viewmodelPasskeyCheckLoading != null ? viewmodelPasskeyCheckLoading.getValue() : viewmodelPasskeyCheckLoadingValue);
            notPasskeyCheckLoading = !passkeyCheckLoading;
        }
        boolean passwordLoginReady;
        // The password button can be shown only when the form data is valid and no passkey check
        // is running.
        if ((dirtyFlags & 0xd9L) != 0) {
            // read dataValid ? !passkeyCheckLoading : false
            passwordLoginReady = dataValid ? notPasskeyCheckLoading : false;
            if((dirtyFlags & 0xd9L) != 0) {
                if(passwordLoginReady) {
                        dirtyFlags |= 0x200000L;
                }
                else {
                        dirtyFlags |= 0x100000L;
                }
            }
        } else {
            passwordLoginReady = false;
        }
        boolean serverCheckPassed;
        // serverCheckFailed is read only when the password button could still appear, falling back
        // to the earlier value if the viewmodel has no LiveData for it.
        if ((dirtyFlags & 0x200000L) != 0) {
            if (viewmodel != null) {
                // read viewmodel.serverCheckFailed
                viewmodelServerCheckFailed = viewmodel.getServerCheckFailed();
            }
            updateLiveDataRegistration(3, viewmodelServerCheckFailed);

            boolean serverCheckFailed = ViewDataBinding.safeUnbox(viewmodelServerCheckFailed != null ? viewmodelServerCheckFailed.getValue() : viewmodelServerCheckFailedValue);
            if ((dirtyFlags & 0xc8L) != 0) {
                    if(serverCheckFailed) {
                            dirtyFlags |= 0x800000L;
                    }
                    else {
                            dirtyFlags |= 0x400000L;
                    }
            }

            // read !serverCheckFailed
            serverCheckPassed = !serverCheckFailed;
        } else {
            serverCheckPassed = false;
        }
        int loginPasswordVisibility;
        // Trace: dataValid true, passkeyCheckLoading false and serverCheckFailed false give
        // passwordLoginReady true, serverCheckPassed true and VISIBLE; flipping any one of the
        // three gives GONE.
        if ((dirtyFlags & 0xd9L) != 0) {
            // read passwordLoginReady ? !serverCheckFailed : false
            if (!passwordLoginReady) {
                serverCheckPassed = false;
            }
            if((dirtyFlags & 0xd9L) != 0) {
                if(serverCheckPassed) {
                        dirtyFlags |= 0x80000L;
                }
                else {
                        dirtyFlags |= 0x40000L;
                }
            }
            loginPasswordVisibility = serverCheckPassed ? View.VISIBLE : View.GONE;
        } else {
            loginPasswordVisibility = 0;
        }
        // Each block below writes only the values whose mask overlaps this pass's bits, so views
        // the change does not affect keep their current state.
        if ((dirtyFlags & 0xf0L) != 0) {
            this.buttonDivider.setVisibility(passkeyVisibility);
            this.loginPasskey.setVisibility(passkeyVisibility);
        }
        if ((dirtyFlags & 0xc4L) != 0) {
            // The same loading value drives the main spinner through goneUnless and the passkey
            // button's enabled state.
            BindingAdaptersKt.goneUnless(this.loading, isLoading);
            this.loginPasskey.setEnabled(loginPasskeyEnabled);
        }
        // Runs only on a full invalidation, since neither the click listeners nor the inverse text
        // watcher depend on a viewmodel value; the click handlers read mViewmodel when the click
        // happens.
        if ((dirtyFlags & 0x80L) != 0) {
            this.loginPasskey.setOnClickListener(mCallback9);
            this.loginPassword.setOnClickListener(mCallback10);
            // Only the change-listener argument is set, so serverandroidTextAttrChanged carries
            // edits from the field back to viewmodel.server.
            TextViewBindingAdapter.setTextWatcher(this.server, (TextViewBindingAdapter.BeforeTextChanged)null, (TextViewBindingAdapter.OnTextChanged)null, (TextViewBindingAdapter.AfterTextChanged)null, serverandroidTextAttrChanged);
        }
        if ((dirtyFlags & 0xc5L) != 0) {
            this.loginPassword.setEnabled(loginPasswordEnabled);
        }
        if ((dirtyFlags & 0xd9L) != 0) {
            this.loginPassword.setVisibility(loginPasswordVisibility);
        }
        if ((dirtyFlags & 0xc2L) != 0) {
            // Writes viewmodel.server into the field; when there is no viewmodel the value passed
            // is null.
            TextViewBindingAdapter.setText(this.server, viewmodelServerValue);
        }
        if ((dirtyFlags & 0xc0L) != 0) {
            // The previous watcher is removed first, so switching viewmodels does not leave two
            // watchers firing on each keystroke.
            this.server.removeTextChangedListener(mBoundAfterTextChangedListener);
            mBoundAfterTextChangedListener = viewmodelAfterTextChangedListener;
            this.server.addTextChangedListener(viewmodelAfterTextChangedListener);
        }
        if ((dirtyFlags & 0xc8L) != 0) {
            this.serverError.setVisibility(serverErrorVisibility);
        }
        if ((dirtyFlags & 0xd0L) != 0) {
            BindingAdaptersKt.goneUnless(this.serverInfoLoading, passkeyCheckLoading);
        }
        if ((dirtyFlags & 0xc1L) != 0) {
            // Within this mask the text is the message or an empty string, so setError here never
            // receives null.
            this.serverLayout.setError(serverErrorText);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // sourceId is the id given to each listener in the constructor: 1 for loginPasskey, 2 for
        // loginPassword; a click while no viewmodel is set does nothing.
        switch(sourceId) {
            case 1: {
                // viewmodel != null
                boolean viewmodelJavaLangObjectNull = false;
                // viewmodel
                com.lorvinex.auth.ui.prelogin.PreLoginViewModel viewmodel = mViewmodel;



                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {




                    // The passkey login receives the root view's context, while the password login
                    // below is called with no arguments.
                    viewmodel.loginWithPasskey(getRoot().getContext());
                }
                break;
            }
            case 2: {
                // viewmodel != null
                boolean viewmodelJavaLangObjectNull = false;
                // viewmodel
                com.lorvinex.auth.ui.prelogin.PreLoginViewModel viewmodel = mViewmodel;



                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {




                    viewmodel.loginWithPassword();
                }
                break;
            }
        }
    }

}
