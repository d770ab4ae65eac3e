/*
 * Keeps a status label, a progress bar and a toggle button in step with a SirenViewModel through
 * dirty bits in mDirtyFlags: bits 0x1 to 0x20 stand for its six LiveData fields, 0x40 for a new
 * model and 0x80 for a full refresh. onFieldChange and setViewmodel set bits. A true result from
 * onFieldChange, or the direct requestRebind calls in setViewmodel and invalidateAll, schedules
 * executeBindings. That pass takes and clears the bits under the lock, re-reads and re-observes
 * only the LiveData whose masks match, then writes the new values to the views. A toggle click
 * comes back through _internalCallbackOnClick and calls toggleSiren on the current model.
 */
package com.lorvinex.smartexp.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;

import com.lorvinex.siren.SirenViewModel;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.generated.callback.OnClickListener;
import com.lorvinex.util.BindingAdaptersKt;
import com.google.android.material.button.MaterialButton;

/**
 * Implements OnClickListener.Listener so the listener built in the constructor can hand toggle
 * clicks back to _internalCallbackOnClick.
 */
public class SirenBindingImpl extends SirenBinding implements OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps siren_status_layout, which has no expressions, to slot 4 of the array that mapBindings
     * fills.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.siren_status_layout, 4);
    }
    /**
     * Slot 0, the root; kept only so its tag can be cleared.
     */
    @NonNull
    private final ConstraintLayout mboundView0;
    /**
     * Built once with source id 1 and attached to the toggle only in a pass that sees 0x80.
     */
    @Nullable
    private final View.OnClickListener mCallback5;

    /**
     * mapBindings fills a 5-slot array (0 to 4) with the views this binding needs from root.
     */
    public SirenBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private SirenBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 6 is the number of LiveData observer slots, local field ids 0 to 5. The casts fix each
        // view's slot here (toggle 1, status 2, progress 3, status layout 4), and these must match
        // the array mapBindings builds for this layout.
        super(bindingComponent, root, 6
            , (AppCompatTextView) bindings[2]
            , (ConstraintLayout) bindings[4]
            , (ProgressBar) bindings[3]
            , (MaterialButton) bindings[1]
            );
        this.mboundView0 = (ConstraintLayout) bindings[0];
        // The tags used to find the views are cleared once mapping is done.
        this.mboundView0.setTag(null);
        this.sirenStatus.setTag(null);
        this.sirenStatusProgress.setTag(null);
        this.sirenToggle.setTag(null);
        setRootTag(root);
        // Assigned before invalidateAll so the listener exists for the first pass that attaches
        // it.
        mCallback5 = new OnClickListener(this, 1);
        // invalidateAll replaces the all-ones initial mDirtyFlags with 0x80, which every mask in
        // executeBindings contains, so the first pass reads all six fields and attaches the
        // listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns instead of ORing; 0x80 alone already selects every block in
                // executeBindings, so dropping other pending bits loses nothing.
                mDirtyFlags = 0x80L;
        }
        requestRebind();
    }

    /**
     * True from any change until the executeBindings pass that clears the flags.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only id 2 is taken, and it goes to setViewmodel; any other id returns false to tell the
        // caller this layout has no such variable.
        if (2 == variableId) {
            setViewmodel((SirenViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Any model, null included, sets 0x40, which is in every LiveData mask, so the next pass
     * re-reads all six fields and moves the observers to the new model's LiveData.
     */
    public void setViewmodel(@Nullable SirenViewModel Viewmodel) {
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    /**
     * localFieldId is the slot index given to updateLiveDataRegistration, so the casts here hold
     * only while executeBindings keeps slot 0 for showProgress through slot 5 for
     * sirenStatusLabelArg. An unknown slot returns false and requests no rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewmodelShowProgress((LiveData<Boolean>) object, fieldId);
            case 1 :
                return onChangeViewmodelSirenToggleButtonLabelStrResId((LiveData<Integer>) object, fieldId);
            case 2 :
                return onChangeViewmodelSirenStatusLabelTextStyleResId((LiveData<Integer>) object, fieldId);
            case 3 :
                return onChangeViewmodelSirenToggleButtonEnabled((LiveData<Boolean>) object, fieldId);
            case 4 :
                return onChangeViewmodelSirenStatusLabelStrResId((LiveData<Integer>) object, fieldId);
            case 5 :
                return onChangeViewmodelSirenStatusLabelArg((LiveData<Integer>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewmodelShowProgress(LiveData<Boolean> ViewmodelShowProgress, int fieldId) {
        // Only fieldId 0, the id a LiveData change reports, sets the bit; returning true lets the
        // base class request a rebind.
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        return true;
    }
    private boolean onChangeViewmodelSirenToggleButtonLabelStrResId(LiveData<Integer> ViewmodelSirenToggleButtonLabelStrResId, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        return true;
    }
    private boolean onChangeViewmodelSirenStatusLabelTextStyleResId(LiveData<Integer> ViewmodelSirenStatusLabelTextStyleResId, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        return true;
    }
    private boolean onChangeViewmodelSirenToggleButtonEnabled(LiveData<Boolean> ViewmodelSirenToggleButtonEnabled, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        return true;
    }
    /**
     * Bit 0x10 here and 0x20 below both fall in mask 0xf0, so a change to either rebuilds the
     * whole status text.
     */
    private boolean onChangeViewmodelSirenStatusLabelStrResId(LiveData<Integer> ViewmodelSirenStatusLabelStrResId, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        return true;
    }
    private boolean onChangeViewmodelSirenStatusLabelArg(LiveData<Integer> ViewmodelSirenStatusLabelArg, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        return true;
    }

    /**
     * Reads under a mask, then writes under the same mask, so a view is touched only when one of
     * its inputs, the model or the whole binding changed. The default values declared below never
     * reach a view.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copy and clear happen in one locked step, so a change during this pass sets a fresh
            // bit and brings another pass rather than being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        LiveData<Boolean> viewmodelShowProgress = null;
        String androidxDatabindingViewDataBindingSafeUnboxViewmodelSirenToggleButtonLabelStrResIdGetRootContextGetStringViewmodelSirenToggleButtonLabelStrResId = null;
        SirenViewModel viewmodel = mViewmodel;
        Boolean viewmodelShowProgressGetValue = null;
        int androidxDatabindingViewDataBindingSafeUnboxViewmodelSirenStatusLabelTextStyleResId = 0;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewmodelShowProgressGetValue = false;
        LiveData<Boolean> viewmodelSirenToggleButtonEnabled = null;
        String androidxDatabindingViewDataBindingSafeUnboxViewmodelSirenStatusLabelStrResIdGetRootContextGetStringViewmodelSirenStatusLabelStrResIdViewmodelSirenStatusLabelArg = null;
        LiveData<Integer> viewmodelSirenStatusLabelArg = null;
        int androidxDatabindingViewDataBindingSafeUnboxViewmodelSirenToggleButtonLabelStrResIdGetValue = 0;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewmodelSirenToggleButtonEnabledGetValue = false;
        LiveData<Integer> viewmodelSirenStatusLabelStrResId = null;
        LiveData<Integer> viewmodelSirenToggleButtonLabelStrResId = null;
        LiveData<Integer> viewmodelSirenStatusLabelTextStyleResId = null;
        Boolean viewmodelSirenToggleButtonEnabledGetValue = null;
        Integer viewmodelSirenStatusLabelStrResIdGetValue = null;
        int androidxDatabindingViewDataBindingSafeUnboxViewmodelSirenStatusLabelStrResIdGetValue = 0;
        Integer viewmodelSirenStatusLabelArgGetValue = null;
        Integer viewmodelSirenToggleButtonLabelStrResIdGetValue = null;
        Integer viewmodelSirenStatusLabelTextStyleResIdGetValue = null;

        if ((dirtyFlags & 0xffL) != 0) {


            // Mask 0xc1 is showProgress (0x1) plus a new model (0x40) plus a full refresh (0x80).
            // Example: only showProgress changes, so the snapshot is 0x1; 0x1 & 0xc1 is nonzero so
            // this block runs, and every other mask gives 0.
            if ((dirtyFlags & 0xc1L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.showProgress
                        viewmodelShowProgress = viewmodel.getShowProgress();
                    }
                    // Re-observes slot 0 on the model's current LiveData; with a null model, null
                    // is passed, which drops the slot's observer.
                    updateLiveDataRegistration(0, viewmodelShowProgress);


                    // A null LiveData or value leaves the Boolean null, which safeUnbox turns into
                    // false.
                    if (viewmodelShowProgress != null) {
                        // read viewmodel.showProgress.getValue()
                        viewmodelShowProgressGetValue = viewmodelShowProgress.getValue();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.showProgress.getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewmodelShowProgressGetValue = ViewDataBinding.safeUnbox(viewmodelShowProgressGetValue);
            }
            // The label id is unboxed, with null giving 0, and resolved to text through the root
            // view's Context.
            if ((dirtyFlags & 0xc2L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.sirenToggleButtonLabelStrResId
                        viewmodelSirenToggleButtonLabelStrResId = viewmodel.getSirenToggleButtonLabelStrResId();
                    }
                    updateLiveDataRegistration(1, viewmodelSirenToggleButtonLabelStrResId);


                    if (viewmodelSirenToggleButtonLabelStrResId != null) {
                        // read viewmodel.sirenToggleButtonLabelStrResId.getValue()
                        viewmodelSirenToggleButtonLabelStrResIdGetValue = viewmodelSirenToggleButtonLabelStrResId.getValue();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.sirenToggleButtonLabelStrResId.getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewmodelSirenToggleButtonLabelStrResIdGetValue = ViewDataBinding.safeUnbox(viewmodelSirenToggleButtonLabelStrResIdGetValue);
                    // read getRoot().getContext().getString(safeUnbox(viewmodel.sirenToggleButtonLabelStrResId.getValue()))
                    androidxDatabindingViewDataBindingSafeUnboxViewmodelSirenToggleButtonLabelStrResIdGetRootContextGetStringViewmodelSirenToggleButtonLabelStrResId = getRoot().getContext().getString(androidxDatabindingViewDataBindingSafeUnboxViewmodelSirenToggleButtonLabelStrResIdGetValue);
            }
            if ((dirtyFlags & 0xc4L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.sirenStatusLabelTextStyleResId
                        viewmodelSirenStatusLabelTextStyleResId = viewmodel.getSirenStatusLabelTextStyleResId();
                    }
                    updateLiveDataRegistration(2, viewmodelSirenStatusLabelTextStyleResId);


                    if (viewmodelSirenStatusLabelTextStyleResId != null) {
                        // read viewmodel.sirenStatusLabelTextStyleResId.getValue()
                        viewmodelSirenStatusLabelTextStyleResIdGetValue = viewmodelSirenStatusLabelTextStyleResId.getValue();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.sirenStatusLabelTextStyleResId.getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewmodelSirenStatusLabelTextStyleResId = ViewDataBinding.safeUnbox(viewmodelSirenStatusLabelTextStyleResIdGetValue);
            }
            if ((dirtyFlags & 0xc8L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.sirenToggleButtonEnabled
                        viewmodelSirenToggleButtonEnabled = viewmodel.getSirenToggleButtonEnabled();
                    }
                    updateLiveDataRegistration(3, viewmodelSirenToggleButtonEnabled);


                    if (viewmodelSirenToggleButtonEnabled != null) {
                        // read viewmodel.sirenToggleButtonEnabled.getValue()
                        viewmodelSirenToggleButtonEnabledGetValue = viewmodelSirenToggleButtonEnabled.getValue();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.sirenToggleButtonEnabled.getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewmodelSirenToggleButtonEnabledGetValue = ViewDataBinding.safeUnbox(viewmodelSirenToggleButtonEnabledGetValue);
            }
            // Example: only the argument changes, so the snapshot is 0x20; 0x20 & 0xf0 is nonzero,
            // both LiveData are re-read and re-observed, and getString formats the string id with
            // the argument.
            if ((dirtyFlags & 0xf0L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.sirenStatusLabelStrResId
                        viewmodelSirenStatusLabelStrResId = viewmodel.getSirenStatusLabelStrResId();
                        // read viewmodel.sirenStatusLabelArg
                        viewmodelSirenStatusLabelArg = viewmodel.getSirenStatusLabelArg();
                    }
                    updateLiveDataRegistration(4, viewmodelSirenStatusLabelStrResId);
                    updateLiveDataRegistration(5, viewmodelSirenStatusLabelArg);


                    if (viewmodelSirenStatusLabelStrResId != null) {
                        // read viewmodel.sirenStatusLabelStrResId.getValue()
                        viewmodelSirenStatusLabelStrResIdGetValue = viewmodelSirenStatusLabelStrResId.getValue();
                    }
                    // A null argument is passed to getString as a single null format argument.
                    if (viewmodelSirenStatusLabelArg != null) {
                        // read viewmodel.sirenStatusLabelArg.getValue()
                        viewmodelSirenStatusLabelArgGetValue = viewmodelSirenStatusLabelArg.getValue();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.sirenStatusLabelStrResId.getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewmodelSirenStatusLabelStrResIdGetValue = ViewDataBinding.safeUnbox(viewmodelSirenStatusLabelStrResIdGetValue);
                    // read getRoot().getContext().getString(safeUnbox(viewmodel.sirenStatusLabelStrResId.getValue()), viewmodel.sirenStatusLabelArg.getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewmodelSirenStatusLabelStrResIdGetRootContextGetStringViewmodelSirenStatusLabelStrResIdViewmodelSirenStatusLabelArg = getRoot().getContext().getString(androidxDatabindingViewDataBindingSafeUnboxViewmodelSirenStatusLabelStrResIdGetValue, viewmodelSirenStatusLabelArgGetValue);
            }
        }
        // batch finished
        if ((dirtyFlags & 0xf0L) != 0) {

            TextViewBindingAdapter.setText(this.sirenStatus, androidxDatabindingViewDataBindingSafeUnboxViewmodelSirenStatusLabelStrResIdGetRootContextGetStringViewmodelSirenStatusLabelStrResIdViewmodelSirenStatusLabelArg);
        }
        if ((dirtyFlags & 0xc4L) != 0) {

            // The text (0xf0) and style (0xc4) of the status view are written separately, so a
            // style change alone leaves the text as it was.
            BindingAdaptersKt.setTextViewStyle(this.sirenStatus, androidxDatabindingViewDataBindingSafeUnboxViewmodelSirenStatusLabelTextStyleResId);
        }
        if ((dirtyFlags & 0xc1L) != 0) {

            BindingAdaptersKt.goneUnless(this.sirenStatusProgress, androidxDatabindingViewDataBindingSafeUnboxViewmodelShowProgressGetValue);
        }
        if ((dirtyFlags & 0xc2L) != 0) {

            TextViewBindingAdapter.setText(this.sirenToggle, androidxDatabindingViewDataBindingSafeUnboxViewmodelSirenToggleButtonLabelStrResIdGetRootContextGetStringViewmodelSirenToggleButtonLabelStrResId);
        }
        if ((dirtyFlags & 0xc8L) != 0) {

            this.sirenToggle.setEnabled(androidxDatabindingViewDataBindingSafeUnboxViewmodelSirenToggleButtonEnabledGetValue);
        }
        // The listener reads mViewmodel at click time, so only a full refresh attaches it, and a
        // model swap (0x40) needs no re-attach.
        if ((dirtyFlags & 0x80L) != 0) {

            this.sirenToggle.setOnClickListener(mCallback5);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // localize variables for thread safety
        SirenViewModel viewmodel = mViewmodel;
        // viewmodel != null
        boolean viewmodelJavaLangObjectNull = false;



        // Runs on a toggle click. sourceId is not checked, as id 1 is the only callback, and a
        // click while no model is set does nothing.
        viewmodelJavaLangObjectNull = (viewmodel) != (null);
        if (viewmodelJavaLangObjectNull) {


            viewmodel.toggleSiren();
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
