/*
 * Binds SirenViewModel state to a status label, a progress bar and a toggle button with the same
 * dirty bits and masks as SirenBindingImpl, but with the views in different slots of the bindings
 * array. Six LiveData fields of the model each own a dirty bit from 0x1 to 0x20, a new model owns
 * 0x40 and a full refresh owns 0x80. Setters and LiveData callbacks raise bits and ask for a
 * rebind. executeBindings later swaps the bits out under the lock, recomputes the values whose
 * masks match, re-observes those LiveData and writes only the affected views. The toggle's clicks
 * return through _internalCallbackOnClick, which calls toggleSiren when a model is set.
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
 * Acts as the Listener for the generated OnClickListener so toggle clicks come back into this
 * binding.
 */
public class SirenBindingSw600dpImpl extends SirenBinding implements OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * The only id-only view, siren_status_layout, goes to slot 4 of the bindings array.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.siren_status_layout, 4);
    }
    /**
     * Root layout at slot 0, stored just to clear its tag.
     */
    @NonNull
    private final ConstraintLayout mboundView0;
    /**
     * Fixed listener for the toggle with source id 1; executeBindings sets it only when bit 0x80
     * is present.
     */
    @Nullable
    private final View.OnClickListener mCallback12;

    /**
     * Collects the 5 bound views (slots 0 to 4) from root, then hands the array to the private
     * constructor.
     */
    public SirenBindingSw600dpImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private SirenBindingSw600dpImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 6 observer slots back local field ids 0 to 5. The slots differ from SirenBindingImpl:
        // here status is 1, progress 2, toggle 3 and status layout 4, so copying casts between the
        // two classes would put views in the wrong fields.
        super(bindingComponent, root, 6
            , (AppCompatTextView) bindings[1]
            , (ConstraintLayout) bindings[4]
            , (ProgressBar) bindings[2]
            , (MaterialButton) bindings[3]
            );
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Views located by mapBindings have their tags reset to null.
        this.sirenStatus.setTag(null);
        this.sirenStatusProgress.setTag(null);
        this.sirenToggle.setTag(null);
        setRootTag(root);
        // Set before invalidateAll so the final field holds the listener before any pass needs it.
        mCallback12 = new OnClickListener(this, 1);
        // Leaves only 0x80 pending, replacing the all-ones field value; since 0x80 lies in every
        // mask, the first executeBindings reads every LiveData and attaches the click listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // A plain assignment is enough: 0x80 reaches every block, so bits set earlier add
                // nothing.
                mDirtyFlags = 0x80L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero bit means a change is waiting for executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 2 is the model; other ids are refused with false and left alone.
        if (2 == variableId) {
            setViewmodel((SirenViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewmodel(@Nullable SirenViewModel Viewmodel) {
        // Stores the model first, then sets 0x40 so every LiveData block reruns; with a null
        // model, the next pass passes null to each registration, dropping all six observers.
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        // Notifies with the same id 2 that setVariable accepts before requesting the rebind.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Dispatch is by observer slot: the number given to updateLiveDataRegistration in
        // executeBindings picks the handler and the LiveData type cast here, so the two must stay
        // paired. Slots outside 0 to 5 fall through to false.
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
        // fieldId 0 is what a LiveData change reports; any other id leaves the flags alone and
        // returns false.
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        return true;
    }
    /**
     * Sets 0x2, read by the 0xc2 block for the toggle's text.
     */
    private boolean onChangeViewmodelSirenToggleButtonLabelStrResId(LiveData<Integer> ViewmodelSirenToggleButtonLabelStrResId, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        return true;
    }
    /**
     * Sets 0x4, read by the 0xc4 block for the status style.
     */
    private boolean onChangeViewmodelSirenStatusLabelTextStyleResId(LiveData<Integer> ViewmodelSirenStatusLabelTextStyleResId, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        return true;
    }
    /**
     * Sets 0x8, read by the 0xc8 block for the toggle's enabled state.
     */
    private boolean onChangeViewmodelSirenToggleButtonEnabled(LiveData<Boolean> ViewmodelSirenToggleButtonEnabled, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        return true;
    }
    private boolean onChangeViewmodelSirenStatusLabelStrResId(LiveData<Integer> ViewmodelSirenStatusLabelStrResId, int fieldId) {
        if (fieldId != 0) {
            return false;
        }
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        return true;
    }
    /**
     * Shares mask 0xf0 with 0x10 above, since the string id and its argument make one status
     * string.
     */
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
     * Works from a snapshot of the flags: each block computes the values whose mask hits it, and
     * the write phase after the batch uses the same masks, so untouched views keep what the last
     * pass wrote.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and zeroing the flags inside one synchronized block means bits raised during
            // this pass stay set for the next one.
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


            if ((dirtyFlags & 0xc1L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.showProgress
                        viewmodelShowProgress = viewmodel.getShowProgress();
                    }
                    // Observer slot 0 follows the model's current showProgress LiveData; null
                    // detaches it.
                    updateLiveDataRegistration(0, viewmodelShowProgress);


                    // safeUnbox below makes a missing LiveData or value read as false.
                    if (viewmodelShowProgress != null) {
                        // read viewmodel.showProgress.getValue()
                        viewmodelShowProgressGetValue = viewmodelShowProgress.getValue();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.showProgress.getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewmodelShowProgressGetValue = ViewDataBinding.safeUnbox(viewmodelShowProgressGetValue);
            }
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
            // Example: only sirenToggleButtonEnabled changes, so the snapshot is 0x8; 0x8 & 0xc8
            // is nonzero and this block runs, while 0x8 & 0xc1, 0xc2, 0xc4 and 0xf0 are all 0, so
            // only setEnabled is called below.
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
            // Example: a new model is set, giving 0x40; 0x40 & 0xf0 is nonzero, so the status
            // string id and argument are both taken from the new model, as are the other four
            // fields through their masks.
            if ((dirtyFlags & 0xf0L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.sirenStatusLabelStrResId
                        viewmodelSirenStatusLabelStrResId = viewmodel.getSirenStatusLabelStrResId();
                        // read viewmodel.sirenStatusLabelArg
                        viewmodelSirenStatusLabelArg = viewmodel.getSirenStatusLabelArg();
                    }
                    // Both slots re-register on every run of this block, whichever one changed.
                    updateLiveDataRegistration(4, viewmodelSirenStatusLabelStrResId);
                    updateLiveDataRegistration(5, viewmodelSirenStatusLabelArg);


                    if (viewmodelSirenStatusLabelStrResId != null) {
                        // read viewmodel.sirenStatusLabelStrResId.getValue()
                        viewmodelSirenStatusLabelStrResIdGetValue = viewmodelSirenStatusLabelStrResId.getValue();
                    }
                    // A null argument still reaches getString, as one null format argument.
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

            // Writes follow the batch and reuse its masks, so the values computed above go only to
            // views whose inputs were marked.
            TextViewBindingAdapter.setText(this.sirenStatus, androidxDatabindingViewDataBindingSafeUnboxViewmodelSirenStatusLabelStrResIdGetRootContextGetStringViewmodelSirenStatusLabelStrResIdViewmodelSirenStatusLabelArg);
        }
        if ((dirtyFlags & 0xc4L) != 0) {

            // Style has its own mask, so status text and status style update independently.
            BindingAdaptersKt.setTextViewStyle(this.sirenStatus, androidxDatabindingViewDataBindingSafeUnboxViewmodelSirenStatusLabelTextStyleResId);
        }
        if ((dirtyFlags & 0xc1L) != 0) {

            // Progress visibility gets false whenever the model or its value is null.
            BindingAdaptersKt.goneUnless(this.sirenStatusProgress, androidxDatabindingViewDataBindingSafeUnboxViewmodelShowProgressGetValue);
        }
        if ((dirtyFlags & 0xc2L) != 0) {

            TextViewBindingAdapter.setText(this.sirenToggle, androidxDatabindingViewDataBindingSafeUnboxViewmodelSirenToggleButtonLabelStrResIdGetRootContextGetStringViewmodelSirenToggleButtonLabelStrResId);
        }
        if ((dirtyFlags & 0xc8L) != 0) {

            this.sirenToggle.setEnabled(androidxDatabindingViewDataBindingSafeUnboxViewmodelSirenToggleButtonEnabledGetValue);
        }
        // The listener looks up mViewmodel on each click, so it is attached only on a full
        // refresh, not on a model swap.
        if ((dirtyFlags & 0x80L) != 0) {

            this.sirenToggle.setOnClickListener(mCallback12);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // localize variables for thread safety
        SirenViewModel viewmodel = mViewmodel;
        // viewmodel != null
        boolean viewmodelJavaLangObjectNull = false;



        // sourceId is ignored, since id 1 is the only callback. Without a model the click is
        // dropped; otherwise toggleSiren runs on the model read above.
        viewmodelJavaLangObjectNull = (viewmodel) != (null);
        if (viewmodelJavaLangObjectNull) {


            viewmodel.toggleSiren();
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
