/*
 * Binds the modem log screen's layout to a ModemLogViewModel. It maps the inflated views, observes
 * three LiveData values from the view model, and turns button clicks into view model calls.
 * setViewmodel, invalidateAll and onFieldChange record changes as bits in mDirtyFlags.
 * executeBindings then reads and clears those bits and updates only the views whose inputs
 * changed. The included title and progress overlay bindings are children: invalidation, pending
 * checks, the lifecycle owner and each binding pass are passed on to them.
 */
package com.lorvinex.smartexp.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.lorvinex.smartexp.R;

public class ModemLogBindingImpl extends ModemLogBinding implements com.lorvinex.smartexp.generated.callback.OnClickListener.Listener {

    /**
     * Describes the two included layouts out of 11 slots. The view in slot 1 hosts the title
     * layout, whose binding lands in slot 6. The view in slot 2 hosts the progress overlay, bound
     * into slot 7.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Views with an id but no binding expression. They are mapped to slots 8 to 10 of the bindings
     * array so the constructor can pass them to the base class.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(11);
        sIncludes.setIncludes(1, 
                        new String[]{"title"},
                        new int[]{6},
                        new int[]{R.layout.title});
        sIncludes.setIncludes(2, 
                        new String[]{"progress_overlay"},
                        new int[]{7},
                        new int[]{R.layout.progress_overlay});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.modem_log_body, 8);
        sViewsWithIds.put(R.id.log_list_container, 9);
        sViewsWithIds.put(R.id.log_list, 10);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    /**
     * Carries source id 3 and is attached to modemLogButton, so its clicks reach
     * toggleModemLogging.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback4;
    /**
     * Carries source id 1 and is attached to modemConnectButton, so its clicks reach
     * connectToServer.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    /**
     * Carries source id 2 and is attached to modemPowerDownButton, so its clicks reach
     * powerDownModem.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback3;

    /**
     * mapBindings walks the view tree once and collects all 11 bound views and included bindings
     * into an array, which the private constructor unpacks by slot.
     */
    public ModemLogBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ModemLogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 5 is the number of observed slots, matching the local field ids 0 to 4 handled in
        // onFieldChange. The other arguments cast array slots into the base class's typed fields.
        // A slot number out of step with sIncludes or sViewsWithIds fails here with
        // ClassCastException.
        super(bindingComponent, root, 5
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[2]
            , (com.lorvinex.smartexp.databinding.TitleBinding) bindings[6]
            , (androidx.recyclerview.widget.RecyclerView) bindings[10]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[9]
            , (com.google.android.material.button.MaterialButton) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[8]
            , (com.google.android.material.button.MaterialButton) bindings[5]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (com.google.android.material.button.MaterialButton) bindings[4]
            , (com.lorvinex.smartexp.databinding.ProgressOverlayBinding) bindings[7]
            );
        // Clears the tag each bound view carried for mapping, now that mapping is done.
        this.bodyWrapper.setTag(null);
        // Registers the title binding as a child of this one; the overlay gets the same treatment
        // below.
        setContainedBinding(this.header);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.modemConnectButton.setTag(null);
        this.modemLogButton.setTag(null);
        this.modemLogTitle.setTag(null);
        this.modemPowerDownButton.setTag(null);
        setContainedBinding(this.overlay);
        // Tags the root view so this binding can later be found from it.
        setRootTag(root);
        // listeners
        mCallback4 = new com.lorvinex.smartexp.generated.callback.OnClickListener(this, 3);
        mCallback2 = new com.lorvinex.smartexp.generated.callback.OnClickListener(this, 1);
        mCallback3 = new com.lorvinex.smartexp.generated.callback.OnClickListener(this, 2);
        // Comes last so the first binding pass sees every field above already set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x40L;
        }
        header.invalidateAll();
        overlay.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (header.hasPendingBindings()) {
            return true;
        }
        if (overlay.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (2 == variableId) {
            setViewmodel((com.lorvinex.modem_log.ModemLogViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewmodel(@Nullable com.lorvinex.modem_log.ModemLogViewModel Viewmodel) {
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        header.setLifecycleOwner(lifecycleOwner);
        overlay.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeHeader((com.lorvinex.smartexp.databinding.TitleBinding) object, fieldId);
            case 1 :
                return onChangeViewmodelModemControlButtonEnabled((androidx.lifecycle.MediatorLiveData<java.lang.Boolean>) object, fieldId);
            case 2 :
                return onChangeViewmodelModemLoggingToggleButtonEnabled((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 3 :
                return onChangeOverlay((com.lorvinex.smartexp.databinding.ProgressOverlayBinding) object, fieldId);
            case 4 :
                return onChangeViewmodelModemLoggingToggleButtonLabelStrResId((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeHeader(com.lorvinex.smartexp.databinding.TitleBinding Header, int fieldId) {
        // Only field id 0, a change of the whole observed object, marks the slot dirty. Any other
        // field id is ignored and returns false; the four handlers below follow the same rule.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelModemControlButtonEnabled(androidx.lifecycle.MediatorLiveData<java.lang.Boolean> ViewmodelModemControlButtonEnabled, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelModemLoggingToggleButtonEnabled(androidx.lifecycle.LiveData<java.lang.Boolean> ViewmodelModemLoggingToggleButtonEnabled, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeOverlay(com.lorvinex.smartexp.databinding.ProgressOverlayBinding Overlay, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelModemLoggingToggleButtonLabelStrResId(androidx.lifecycle.LiveData<java.lang.Integer> ViewmodelModemLoggingToggleButtonLabelStrResId, int fieldId) {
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
        // Reads and clears the flags in one locked step. A change that arrives while views are
        // being updated then sets fresh bits for the next pass and is not lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Copied to a local so the whole pass reads one view model.
        com.lorvinex.modem_log.ModemLogViewModel viewmodel = mViewmodel;
        androidx.lifecycle.MediatorLiveData<java.lang.Boolean> viewmodelModemControlButtonEnabled = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewmodelModemLoggingToggleButtonEnabled = null;
        androidx.lifecycle.LiveData<java.lang.Integer> viewmodelModemLoggingToggleButtonLabelStrResId = null;
        java.lang.String androidxDatabindingViewDataBindingSafeUnboxViewmodelModemLoggingToggleButtonLabelStrResIdModemLogButtonAndroidStringModemLogButtonLabel = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewmodelModemControlButtonEnabled = false;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewmodelModemLoggingToggleButtonEnabled = false;

        // 0x76 is the union of the three masks below. When only the header bit 0x1 or the overlay
        // bit 0x8 is set, the lookups are skipped, and the included bindings' own passes at the
        // end handle those.
        if ((dirtyFlags & 0x76L) != 0) {
            // 0x62 is the full-rebind bit 0x40, the view model bit 0x20 and the control LiveData
            // bit 0x2 together. After setViewmodel the flags hold 0x20, and 0x20 & 0x62 is
            // nonzero, so this branch runs.
            if ((dirtyFlags & 0x62L) != 0) {
                if (viewmodel != null) {
                    // read viewmodel.modemControlButtonEnabled
                    viewmodelModemControlButtonEnabled = viewmodel.getModemControlButtonEnabled();
                }
                // Moves the observer in slot 1 to the LiveData just read, or drops it when that is
                // null, so later value changes come back through onFieldChange case 1.
                updateLiveDataRegistration(1, viewmodelModemControlButtonEnabled);
                // read android.databinding.ViewDataBinding.safeUnbox(viewmodel.modemControlButtonEnabled.getValue())
                androidxDatabindingViewDataBindingSafeUnboxViewmodelModemControlButtonEnabled = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelModemControlButtonEnabled != null ? viewmodelModemControlButtonEnabled.getValue() : null);
            }
            // Same pattern for the logging toggle button, with bit 0x4 and observer slot 2.
            if ((dirtyFlags & 0x64L) != 0) {
                if (viewmodel != null) {
                    // read viewmodel.modemLoggingToggleButtonEnabled
                    viewmodelModemLoggingToggleButtonEnabled = viewmodel.getModemLoggingToggleButtonEnabled();
                }
                updateLiveDataRegistration(2, viewmodelModemLoggingToggleButtonEnabled);
                // read android.databinding.ViewDataBinding.safeUnbox(viewmodel.modemLoggingToggleButtonEnabled.getValue())
                androidxDatabindingViewDataBindingSafeUnboxViewmodelModemLoggingToggleButtonEnabled = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelModemLoggingToggleButtonEnabled != null ? viewmodelModemLoggingToggleButtonEnabled.getValue() : null);
            }
            // Uses bit 0x10 and observer slot 4. This LiveData holds a string resource id, which
            // is unboxed and resolved to text through the root view's context.
            if ((dirtyFlags & 0x70L) != 0) {
                if (viewmodel != null) {
                    // read viewmodel.modemLoggingToggleButtonLabelStrResId
                    viewmodelModemLoggingToggleButtonLabelStrResId = viewmodel.getModemLoggingToggleButtonLabelStrResId();
                }
                updateLiveDataRegistration(4, viewmodelModemLoggingToggleButtonLabelStrResId);
                // read android.databinding.ViewDataBinding.safeUnbox(viewmodel.modemLoggingToggleButtonLabelStrResId.getValue())
                int androidxDatabindingViewDataBindingSafeUnboxViewmodelModemLoggingToggleButtonLabelStrResId = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelModemLoggingToggleButtonLabelStrResId != null ? viewmodelModemLoggingToggleButtonLabelStrResId.getValue() : null);
                // read getRoot().getContext().getString(...)
                androidxDatabindingViewDataBindingSafeUnboxViewmodelModemLoggingToggleButtonLabelStrResIdModemLogButtonAndroidStringModemLogButtonLabel = getRoot().getContext().getString(androidxDatabindingViewDataBindingSafeUnboxViewmodelModemLoggingToggleButtonLabelStrResId);
            }
        }
        // One enabled value drives both the connect and the power-down buttons.
        if ((dirtyFlags & 0x62L) != 0) {
            this.modemConnectButton.setEnabled(androidxDatabindingViewDataBindingSafeUnboxViewmodelModemControlButtonEnabled);
            this.modemPowerDownButton.setEnabled(androidxDatabindingViewDataBindingSafeUnboxViewmodelModemControlButtonEnabled);
        }
        // The listeners never change, so they are attached only when the full-rebind bit is set,
        // as it is after construction or invalidateAll.
        if ((dirtyFlags & 0x40L) != 0) {
            this.modemConnectButton.setOnClickListener(mCallback2);
            this.modemLogButton.setOnClickListener(mCallback4);
            this.modemPowerDownButton.setOnClickListener(mCallback3);
        }
        if ((dirtyFlags & 0x64L) != 0) {
            this.modemLogButton.setEnabled(androidxDatabindingViewDataBindingSafeUnboxViewmodelModemLoggingToggleButtonEnabled);
        }
        if ((dirtyFlags & 0x70L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.modemLogButton, androidxDatabindingViewDataBindingSafeUnboxViewmodelModemLoggingToggleButtonLabelStrResIdModemLogButtonAndroidStringModemLogButtonLabel);
        }
        // The included bindings apply their own pending updates after this binding's views are
        // set.
        executeBindingsOn(header);
        executeBindingsOn(overlay);
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        com.lorvinex.modem_log.ModemLogViewModel viewmodel = mViewmodel;
        // viewmodel != null
        boolean viewmodelJavaLangObjectNull = false;



        // Each case uses the view model copied above and does nothing when it is null, so a click
        // before setViewmodel is dropped. A source id other than 1, 2 or 3 also does nothing.
        switch(sourceId) {
            // Source id 3 comes from the listener on modemLogButton.
            case 3: {
                // viewmodel != null
                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {
                    // viewmodel.toggleModemLogging()
                    viewmodel.toggleModemLogging();
                }
                break;
            }
            // Source id 1 comes from the listener on modemConnectButton.
            case 1: {
                // viewmodel != null
                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {
                    // viewmodel.connectToServer()
                    viewmodel.connectToServer();
                }
                break;
            }
            // Source id 2 comes from the listener on modemPowerDownButton.
            case 2: {
                // viewmodel != null
                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {
                    // viewmodel.powerDownModem()
                    viewmodel.powerDownModem();
                }
                break;
            }
        }
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): header
        flag 1 (0x2L): viewmodel.modemControlButtonEnabled
        flag 2 (0x4L): viewmodel.modemLoggingToggleButtonEnabled
        flag 3 (0x8L): overlay
        flag 4 (0x10L): viewmodel.modemLoggingToggleButtonLabelStrResId
        flag 5 (0x20L): viewmodel
        flag 6 (0x40L): null
    flag mapping end*/
}
