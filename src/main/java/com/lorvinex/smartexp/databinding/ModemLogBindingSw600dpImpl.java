/*
 * Connects a ModemLogViewModel to the modem log layout. It gathers the layout's views by slot,
 * watches three LiveData values on the view model, and forwards clicks on three buttons to view
 * model methods. Every change is noted as a bit in mDirtyFlags, and executeBindings later takes
 * those bits, clears them and touches only the affected views. The title and progress overlay
 * layouts are included as child bindings, which receive invalidation, pending checks, the
 * lifecycle owner and every binding pass from this one.
 */
package com.lorvinex.smartexp.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.lorvinex.smartexp.R;

public class ModemLogBindingSw600dpImpl extends ModemLogBinding implements com.lorvinex.smartexp.generated.callback.OnClickListener.Listener {

    /**
     * Of the 11 slots, slot 1 holds the view including the title layout, whose binding goes to
     * slot 6. Slot 2 holds the view including the progress overlay, bound into slot 7.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Views with ids but no expressions. They go into slots 8, 9 and 10 so the constructor can
     * hand them to the base class.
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
     * Carries source id 3; set on modemLogButton, it leads to toggleModemLogging.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback8;
    /**
     * Carries source id 1; set on modemConnectButton, it leads to connectToServer.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback6;
    /**
     * Carries source id 2; set on modemPowerDownButton, it leads to powerDownModem.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback7;

    /**
     * mapBindings traverses the root once and fills an array of 11 entries with views and included
     * bindings; the private constructor reads that array by index.
     */
    public ModemLogBindingSw600dpImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ModemLogBindingSw600dpImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 5 observed slots are reserved here, numbered 0 to 4 as in onFieldChange. Each array
        // index is cast to the field type the base class expects, so indexes that drift from
        // sIncludes or sViewsWithIds fail with ClassCastException.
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
        // The mapping tags on the bound views are no longer needed and are cleared.
        this.bodyWrapper.setTag(null);
        // Makes the title binding a child of this one; the overlay is registered the same way
        // below.
        setContainedBinding(this.header);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.modemConnectButton.setTag(null);
        this.modemLogButton.setTag(null);
        this.modemLogTitle.setTag(null);
        this.modemPowerDownButton.setTag(null);
        setContainedBinding(this.overlay);
        // Tags the root so this binding can be retrieved from it.
        setRootTag(root);
        // listeners
        mCallback8 = new com.lorvinex.smartexp.generated.callback.OnClickListener(this, 3);
        mCallback6 = new com.lorvinex.smartexp.generated.callback.OnClickListener(this, 1);
        mCallback7 = new com.lorvinex.smartexp.generated.callback.OnClickListener(this, 2);
        // Placed after all field setup so the first pass finds every view and callback ready.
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
        // Field id 0 means the whole observed object changed and is the only id that sets the bit.
        // Other ids return false, the same in every handler below.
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
        // Taking and zeroing the flags together under the lock means updates that land during the
        // pass set bits for a later pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // A single local copy keeps the view model fixed for this pass.
        com.lorvinex.modem_log.ModemLogViewModel viewmodel = mViewmodel;
        androidx.lifecycle.MediatorLiveData<java.lang.Boolean> viewmodelModemControlButtonEnabled = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewmodelModemLoggingToggleButtonEnabled = null;
        androidx.lifecycle.LiveData<java.lang.Integer> viewmodelModemLoggingToggleButtonLabelStrResId = null;
        java.lang.String androidxDatabindingViewDataBindingSafeUnboxViewmodelModemLoggingToggleButtonLabelStrResIdModemLogButtonAndroidStringModemLogButtonLabel = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewmodelModemControlButtonEnabled = false;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewmodelModemLoggingToggleButtonEnabled = false;

        // 0x76 joins 0x62, 0x64 and 0x70. Flags holding only 0x1 or 0x8 skip every lookup, since
        // the title and overlay refresh in their own passes at the end.
        if ((dirtyFlags & 0x76L) != 0) {
            // 0x62 holds 0x40, 0x20 and 0x2. With only the control LiveData changed, the flags are
            // 0x2, and 0x2 & 0x62 is 0x2, so the button states are recomputed.
            if ((dirtyFlags & 0x62L) != 0) {
                if (viewmodel != null) {
                    // read viewmodel.modemControlButtonEnabled
                    viewmodelModemControlButtonEnabled = viewmodel.getModemControlButtonEnabled();
                }
                // Points the slot 1 observer at the current LiveData, or clears it for null, so
                // its next change arrives as onFieldChange case 1.
                updateLiveDataRegistration(1, viewmodelModemControlButtonEnabled);
                // read android.databinding.ViewDataBinding.safeUnbox(viewmodel.modemControlButtonEnabled.getValue())
                androidxDatabindingViewDataBindingSafeUnboxViewmodelModemControlButtonEnabled = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelModemControlButtonEnabled != null ? viewmodelModemControlButtonEnabled.getValue() : null);
            }
            // Mirrors the block above for the logging toggle button, using bit 0x4 and slot 2.
            if ((dirtyFlags & 0x64L) != 0) {
                if (viewmodel != null) {
                    // read viewmodel.modemLoggingToggleButtonEnabled
                    viewmodelModemLoggingToggleButtonEnabled = viewmodel.getModemLoggingToggleButtonEnabled();
                }
                updateLiveDataRegistration(2, viewmodelModemLoggingToggleButtonEnabled);
                // read android.databinding.ViewDataBinding.safeUnbox(viewmodel.modemLoggingToggleButtonEnabled.getValue())
                androidxDatabindingViewDataBindingSafeUnboxViewmodelModemLoggingToggleButtonEnabled = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelModemLoggingToggleButtonEnabled != null ? viewmodelModemLoggingToggleButtonEnabled.getValue() : null);
            }
            // Bit 0x10 and slot 4 cover the label. The LiveData's integer is a string resource id
            // that is looked up through the root view's context.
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
        // Connect and power-down share one enabled value.
        if ((dirtyFlags & 0x62L) != 0) {
            this.modemConnectButton.setEnabled(androidxDatabindingViewDataBindingSafeUnboxViewmodelModemControlButtonEnabled);
            this.modemPowerDownButton.setEnabled(androidxDatabindingViewDataBindingSafeUnboxViewmodelModemControlButtonEnabled);
        }
        // Click listeners are fixed, so they are set only on a full rebind, after construction or
        // invalidateAll.
        if ((dirtyFlags & 0x40L) != 0) {
            this.modemConnectButton.setOnClickListener(mCallback6);
            this.modemLogButton.setOnClickListener(mCallback8);
            this.modemPowerDownButton.setOnClickListener(mCallback7);
        }
        if ((dirtyFlags & 0x64L) != 0) {
            this.modemLogButton.setEnabled(androidxDatabindingViewDataBindingSafeUnboxViewmodelModemLoggingToggleButtonEnabled);
        }
        if ((dirtyFlags & 0x70L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.modemLogButton, androidxDatabindingViewDataBindingSafeUnboxViewmodelModemLoggingToggleButtonLabelStrResIdModemLogButtonAndroidStringModemLogButtonLabel);
        }
        // The title and overlay bindings run their own updates once this binding's views are set.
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



        // The view model copy above is checked in every case, so clicks while it is null have no
        // effect. Source ids other than 1, 2 and 3 fall through with no action.
        switch(sourceId) {
            // Id 3 belongs to the modemLogButton listener.
            case 3: {
                // viewmodel != null
                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {
                    // viewmodel.toggleModemLogging()
                    viewmodel.toggleModemLogging();
                }
                break;
            }
            // Id 1 belongs to the modemConnectButton listener.
            case 1: {
                // viewmodel != null
                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {
                    // viewmodel.connectToServer()
                    viewmodel.connectToServer();
                }
                break;
            }
            // Id 2 belongs to the modemPowerDownButton listener.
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
