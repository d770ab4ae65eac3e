/*
 * Keeps the process_fragment views in step with a MoteSearchViewModel. A LiveData change, a new
 * view model or a full invalidation sets bits in mDirtyFlags. executeBindings then reads and
 * clears those bits, re-reads only the values that depend on the set bits, and pushes status text,
 * percent text, progress and the cancel button's enabled state to the views. The four LiveData
 * sources are registered at local field slots 0 to 3, and onFieldChange maps each slot to its own
 * bit. Clicks on the cancel button travel through mCallback11 to _internalCallbackOnClick, which
 * calls cancel on the current view model. Every read and write of mDirtyFlags happens inside
 * synchronized(this).
 */
package com.lorvinex.smartexp.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvinex.smartexp.R;

public class ProcessFragmentBindingImpl extends ProcessFragmentBinding implements com.lorvinex.smartexp.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // process_progress_layout is located by its id and placed at index 5 of the array that
        // mapBindings fills. Indices 0 to 4 hold the root and the four views that carry
        // expressions.
        sViewsWithIds.put(R.id.process_progress_layout, 5);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    @Nullable
    private final android.view.View.OnClickListener mCallback11;

    public ProcessFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings returns six views, and the private constructor casts them out by index.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ProcessFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 4 is the number of observed LiveData slots, which matches cases 0 to 3 in
        // onFieldChange. The array indices map to the views as follows: 4 is cancel, 2 is percent,
        // 3 is progress, 5 is the progress layout and 1 is status.
        super(bindingComponent, root, 4
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[4]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            , (android.widget.ProgressBar) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[1]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // The tags used while mapping are cleared once the views are found. setRootTag then
        // records this binding on the root so the binding can be recovered from the view.
        this.mboundView0.setTag(null);
        this.processCancel.setTag(null);
        this.processPercent.setTag(null);
        this.processProgress.setTag(null);
        this.processStatus.setTag(null);
        setRootTag(root);
        // listeners
        mCallback11 = new com.lorvinex.smartexp.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns the value instead of OR-ing it, which replaces the field's all-ones
                // starting value. Bit 0x20 is part of the 0x31, 0x36 and 0x38 masks, so one full
                // refresh re-reads every value and also attaches the click listener.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 2 is the view model's binding id, the same id that setViewmodel passes to
        // notifyPropertyChanged. Any other id returns false, which tells the caller this layout
        // has no such variable.
        if (2 == variableId) {
            setViewmodel((com.lorvinex.motesearch.MoteSearchViewModel) variable);
        }
        else {
            variableSet = false;
            }
        return variableSet;
    }

    public void setViewmodel(@Nullable com.lorvinex.motesearch.MoteSearchViewModel Viewmodel) {
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            // Bit 0x10 belongs to all three read masks, so a new or null view model re-reads and
            // re-registers every LiveData on the next pass.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot that executeBindings passed to updateLiveDataRegistration. The
        // cast on each case matches the LiveData type registered at that slot.
        switch (localFieldId) {
            case 0 :
                return onChangeViewmodelSearchInProgress((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 1 :
                return onChangeViewmodelSearchProcessLabelStrResId((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
            case 2 :
                return onChangeViewmodelSearchChannel((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
            case 3 :
                return onChangeViewmodelSearchProgress((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewmodelSearchInProgress(androidx.lifecycle.LiveData<java.lang.Boolean> ViewmodelSearchInProgress, int fieldId) {
        // A LiveData reports a change with fieldId 0. Returning true marks the binding as needing
        // a rebind, and the dirty bit limits that rebind to the views that use searchInProgress.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelSearchProcessLabelStrResId(androidx.lifecycle.LiveData<java.lang.Integer> ViewmodelSearchProcessLabelStrResId, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelSearchChannel(androidx.lifecycle.LiveData<java.lang.Integer> ViewmodelSearchChannel, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelSearchProgress(androidx.lifecycle.LiveData<java.lang.Integer> ViewmodelSearchProgress, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and zeroed under the lock, so a change that arrives during the rest
        // of this pass sets fresh bits for the next pass instead of being erased.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.lifecycle.LiveData<java.lang.Boolean> viewmodelSearchInProgress = null;
        com.lorvinex.motesearch.MoteSearchViewModel viewmodel = mViewmodel;
        java.lang.Boolean viewmodelSearchInProgressGetValue = null;
        boolean viewmodelSearchInProgressGetValueUnboxed = false;
        androidx.lifecycle.LiveData<java.lang.Integer> viewmodelSearchProcessLabelStrResId = null;
        java.lang.String viewmodelSearchPercent = null;
        int viewmodelSearchProgressGetValueUnboxed = 0;
        androidx.lifecycle.LiveData<java.lang.Integer> viewmodelSearchProgress = null;
        int viewmodelSearchProcessLabelStrResIdGetValueUnboxed = 0;
        java.lang.Integer viewmodelSearchChannelGetValue = null;
        java.lang.String viewmodelSearchStatusStr = null;
        java.lang.Integer viewmodelSearchProgressGetValue = null;
        java.lang.Integer viewmodelSearchProcessLabelStrResIdGetValue = null;
        androidx.lifecycle.LiveData<java.lang.Integer> viewmodelSearchChannel = null;

        // 0x3f covers all six flag bits, so the reads run only when at least one bit is set.
        if ((dirtyFlags & 0x3fL) != 0) {


            // 0x31 combines the searchInProgress bit, the view model bit and the full-refresh bit.
            if ((dirtyFlags & 0x31L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.searchInProgress
                        viewmodelSearchInProgress = viewmodel.getSearchInProgress();
                    }
                    // This runs even when the LiveData is null. In that case the slot stops
                    // observing whatever LiveData it held before, so an old view model's data no
                    // longer triggers rebinds.
                    updateLiveDataRegistration(0, viewmodelSearchInProgress);

                    if (viewmodelSearchInProgress != null) {
                        // read viewmodel.searchInProgress.getValue()
                        viewmodelSearchInProgressGetValue = viewmodelSearchInProgress.getValue();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.searchInProgress.getValue())
                    viewmodelSearchInProgressGetValueUnboxed = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelSearchInProgressGetValue);
            }
            // Either the label resource bit or the channel bit re-reads both, because the status
            // string needs the two values together.
            if ((dirtyFlags & 0x36L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.searchProcessLabelStrResId
                        viewmodelSearchProcessLabelStrResId = viewmodel.getSearchProcessLabelStrResId();
                        // read viewmodel.searchChannel
                        viewmodelSearchChannel = viewmodel.getSearchChannel();
                    }
                    updateLiveDataRegistration(1, viewmodelSearchProcessLabelStrResId);
                    updateLiveDataRegistration(2, viewmodelSearchChannel);

                    if (viewmodelSearchProcessLabelStrResId != null) {
                        // read viewmodel.searchProcessLabelStrResId.getValue()
                        viewmodelSearchProcessLabelStrResIdGetValue = viewmodelSearchProcessLabelStrResId.getValue();
                    }
                    if (viewmodelSearchChannel != null) {
                        // read viewmodel.searchChannel.getValue()
                        viewmodelSearchChannelGetValue = viewmodelSearchChannel.getValue();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.searchProcessLabelStrResId.getValue())
                    viewmodelSearchProcessLabelStrResIdGetValueUnboxed = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelSearchProcessLabelStrResIdGetValue);
                    // read getRoot().getContext().getString(androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.searchProcessLabelStrResId.getValue()), viewmodel.searchChannel.getValue(), 11, 26)
                    viewmodelSearchStatusStr = getRoot().getContext().getString(viewmodelSearchProcessLabelStrResIdGetValueUnboxed, viewmodelSearchChannelGetValue, 11, 26);
            }
            // 0x38 covers the searchProgress bit, the view model bit and the full-refresh bit.
            if ((dirtyFlags & 0x38L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.searchProgress
                        viewmodelSearchProgress = viewmodel.getSearchProgress();
                    }
                    updateLiveDataRegistration(3, viewmodelSearchProgress);

                    if (viewmodelSearchProgress != null) {
                        // read viewmodel.searchProgress.getValue()
                        viewmodelSearchProgressGetValue = viewmodelSearchProgress.getValue();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.searchProgress.getValue())
                    viewmodelSearchProgressGetValueUnboxed = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelSearchProgressGetValue);
                    // read processPercent.getResources().getString(R.string.search_x_percent, viewmodel.searchProgress.getValue())
                    viewmodelSearchPercent = this.processPercent.getResources().getString(R.string.search_x_percent, viewmodelSearchProgressGetValue);
            }
        }
        if ((dirtyFlags & 0x20L) != 0) {

            // The listener never changes, so it is attached only on a full refresh.
            this.processCancel.setOnClickListener(mCallback11);
        }
        // Each view is written under the same mask that guarded its read, so it only receives
        // values computed in this pass.
        if ((dirtyFlags & 0x31L) != 0) {

            com.lorvinex.util.BindingAdaptersKt.disabledUnless(this.processCancel, viewmodelSearchInProgressGetValueUnboxed);
        }
        if ((dirtyFlags & 0x38L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.processPercent, viewmodelSearchPercent);
            this.processProgress.setProgress(viewmodelSearchProgressGetValueUnboxed);
        }
        if ((dirtyFlags & 0x36L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.processStatus, viewmodelSearchStatusStr);
        }
    }
    public final void _internalCallbackOnClick(int sourceId, android.view.View callbackArg_0) {
        // viewmodel
        com.lorvinex.motesearch.MoteSearchViewModel viewmodel = mViewmodel;
        // viewmodel != null
        boolean viewmodelJavaLangObjectNull = false;



        // The field is read once into a local, so the null check and the cancel call both use the
        // same view model. When no view model is set, a click does nothing.
        viewmodelJavaLangObjectNull = (viewmodel) != (null);
        if (viewmodelJavaLangObjectNull) {




            viewmodel.cancel();
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewmodel.searchInProgress
        flag 1 (0x2L): viewmodel.searchProcessLabelStrResId
        flag 2 (0x4L): viewmodel.searchChannel
        flag 3 (0x8L): viewmodel.searchProgress
        flag 4 (0x10L): viewmodel
        flag 5 (0x20L): null
    flag mapping end*/
}
