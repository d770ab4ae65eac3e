/*
 * Binds an AlarmViewModel to the alarm layout: the label's text, colour and alpha, the layout
 * background, the progress bar's visibility, and a click on the layout that calls the view model's
 * start. When observed slot n (0 to 7, where slot 1 is the header) changes, it sets bit 1<<n of
 * mDirtyFlags; setViewmodel sets 0x100 and invalidateAll sets 0x200. executeBindings takes and
 * clears those bits under the binding's lock, recomputes only the groups whose mask meets a set
 * bit, writes the results to the views, and then runs the header's own bindings. Invalidation,
 * pending checks and the lifecycle owner are passed on to the header.
 */
package com.lorvinex.smartexp.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Implements the callback listener interface so that mCallback13 can hand clicks back through
 * _internalCallbackOnClick.
 */
public class AlarmBindingImpl extends AlarmBinding implements com.lorvinex.smartexp.generated.callback.OnClickListener.Listener {

    /**
     * Describes the include inside this layout; mapBindings uses it to place the title binding in
     * its slot.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Six slots, matching the six entries that mapBindings fills in the constructor.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(6);
        // The view in slot 1 (alarmTitle) contains the title layout, whose binding goes into slot
        // 5 and becomes header.
        sIncludes.setIncludes(1, 
            new String[] {"title"},
            new int[] {5},
            new int[] { com.lorvinex.smartexp.R.layout.title});
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    // listeners
    private final android.view.View.OnClickListener mCallback13;
    // dirty flag
    private long mDirtyFlags = -1L;

    public AlarmBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks root and returns six entries: slot 0 is the root ConstraintLayout, 1
        // is alarmTitle, 2 is alarmLayout, 3 is alarmLabel, 4 is the progress bar, and 5 is the
        // header binding.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private AlarmBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 8 is the number of observed slots that onFieldChange handles, cases 0 to 7.
        super(bindingComponent, root, 8
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[2]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (com.lorvinex.smartexp.databinding.TitleBinding) bindings[5]
            , (android.widget.ProgressBar) bindings[4]
            );
        // The tags only served to locate the views in mapBindings, so each one is cleared once its
        // view is in its slot.
        this.alarmLabel.setTag(null);
        this.alarmLayout.setTag(null);
        this.alarmTitle.setTag(null);
        // Marks header as contained in this binding, so its rebind requests are forwarded here and
        // it is executed through executeBindingsOn.
        setContainedBinding(this.header);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.noAlarmEnableProgress.setTag(null);
        // Stores this binding on root so that DataBindingUtil.getBinding(root) can return it.
        setRootTag(root);
        // listeners
        mCallback13 = new com.lorvinex.smartexp.generated.callback.OnClickListener(this, 1);
        // Replaces the starting -1L with 0x200, so the first executeBindings fills every view and
        // installs the click listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Assigns rather than ORs, because 0x200 alone is enough: every group mask in
        // executeBindings includes it. For example, 0x200 & 0x368 is non-zero, so the background
        // group is redone.
        synchronized(this) {
                mDirtyFlags = 0x200L;
        }
        // header is invalidated too, because its bindings are run from executeBindings but tracked
        // by its own flags.
        header.invalidateAll();
        // requestRebind schedules executeBindings rather than running it immediately.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending, including one from a LiveData change that is not yet
            // bound; if none is set, the included header is asked next.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (header.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Returns false for any other id, telling the caller this layout has no such variable; for
        // id 2, the cast throws ClassCastException if the value is not an AlarmViewModel.
        boolean variableSet = true;
        // 2 is the id of the viewmodel variable
        if (2 == variableId) {
            setViewmodel((com.lorvinex.alarm.AlarmViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewmodel(@Nullable com.lorvinex.alarm.AlarmViewModel Viewmodel) {
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            // 0x100 makes every group re-read the view model's LiveData objects, because each
            // group mask includes 0x100.
            mDirtyFlags |= 0x100L;
        }
        // Reports the change of the viewmodel property to observers of this binding.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Passed on so the included header observes its LiveData with the same owner.
        header.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateLiveDataRegistration in executeBindings (0, or 2
        // to 7), or 1 for header; each handler returns whether a rebind is needed.
        switch (localFieldId) {
            case 0 :
                return onChangeViewmodelShowProgress((androidx.lifecycle.LiveData<java.lang.Boolean>) object, fieldId);
            case 1 :
                return onChangeHeader((com.lorvinex.smartexp.databinding.TitleBinding) object, fieldId);
            case 2 :
                return onChangeViewmodelAlarmLabelStrResId((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
            case 3 :
                return onChangeViewmodelAlarmLayoutBackgroundDrawableResId((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
            case 4 :
                return onChangeViewmodelAlarmLabelTextColorResId((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
            case 5 :
                return onChangeViewmodelAlarmLayoutBackgroundColorResId((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
            case 6 :
                return onChangeViewmodelAlarmLayoutBackgroundAlpha((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
            case 7 :
                return onChangeViewmodelAlarmLabelTextAlpha((androidx.lifecycle.LiveData<java.lang.Float>) object, fieldId);
        }
        // Unknown slots need no rebind.
        return false;
    }
    private boolean onChangeViewmodelShowProgress(androidx.lifecycle.LiveData<java.lang.Boolean> ViewmodelShowProgress, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    // Only fieldId 0 counts as a change. Each handler below sets the bit of its
                    // own slot: 0x1 here, then 0x2, 0x4, and so on up to 0x80 for slots 1 to 7.
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeHeader(com.lorvinex.smartexp.databinding.TitleBinding Header, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    // Bit 0x2 lies outside every mask in executeBindings, so a header change
                    // recomputes nothing here; only executeBindingsOn(header) picks it up.
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelAlarmLabelStrResId(androidx.lifecycle.LiveData<java.lang.Integer> ViewmodelAlarmLabelStrResId, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelAlarmLayoutBackgroundDrawableResId(androidx.lifecycle.LiveData<java.lang.Integer> ViewmodelAlarmLayoutBackgroundDrawableResId, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    // 0x8 shares the 0x368 group with 0x20 and 0x40, so a change to any of the
                    // three background values re-reads all three and calls setViewBackground once.
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelAlarmLabelTextColorResId(androidx.lifecycle.LiveData<java.lang.Integer> ViewmodelAlarmLabelTextColorResId, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelAlarmLayoutBackgroundColorResId(androidx.lifecycle.LiveData<java.lang.Integer> ViewmodelAlarmLayoutBackgroundColorResId, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelAlarmLayoutBackgroundAlpha(androidx.lifecycle.LiveData<java.lang.Integer> ViewmodelAlarmLayoutBackgroundAlpha, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelAlarmLabelTextAlpha(androidx.lifecycle.LiveData<java.lang.Float> ViewmodelAlarmLabelTextAlpha, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are taken and zeroed under the lock, so a change that arrives while binding
        // sets new bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Read once into a local, so the whole pass uses one view model even if setViewmodel runs
        // in the meantime.
        com.lorvinex.alarm.AlarmViewModel viewmodel = mViewmodel;
        java.lang.String viewmodelGetStringAlarmLabelStrResId = null;
        java.lang.Integer viewmodelAlarmLayoutBackgroundColorResIdGetValue = null;
        int viewmodelAlarmLabelTextColorResIdGetValueViewDataBin = 0;
        androidx.lifecycle.LiveData<java.lang.Integer> viewmodelAlarmLayoutBackgroundColorResId = null;
        java.lang.Float viewmodelAlarmLabelTextAlphaGetValueFloat0 = null;
        androidx.lifecycle.LiveData<java.lang.Integer> viewmodelAlarmLabelTextColorResId = null;
        java.lang.Boolean viewmodelShowProgressGetValue = null;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewmodelShowProgress = null;
        androidx.lifecycle.LiveData<java.lang.Float> viewmodelAlarmLabelTextAlpha = null;
        androidx.lifecycle.LiveData<java.lang.Integer> viewmodelAlarmLayoutBackgroundDrawableResId = null;
        java.lang.Integer viewmodelAlarmLabelTextColorResIdGetValue = null;
        java.lang.Integer viewmodelAlarmLabelStrResIdGetValue = null;
        androidx.lifecycle.LiveData<java.lang.Integer> viewmodelAlarmLabelStrResId = null;
        boolean safeUnboxViewmodelShowProgressGetValue1 = false;
        androidx.lifecycle.LiveData<java.lang.Integer> viewmodelAlarmLayoutBackgroundAlpha = null;
        java.lang.Integer viewmodelAlarmLayoutBackgroundAlphaGetValue = null;
        int safeUnboxViewmodelAlarmLabelStrResIdGetValue = 0;
        float safeUnboxViewmodelAlarmLabelTextAlphaGetValue = 0f;
        int safeUnboxViewmodelAlarmLabelTextColorResIdGetValue = 0;
        java.lang.Integer viewmodelAlarmLayoutBackgroundDrawableResIdGetValue = null;

        // 0x3fd covers every bit except 0x2, so a header-only change skips all value reads.
        if ((dirtyFlags & 0x3fdL) != 0) {


            // For example, a showProgress change sets 0x1, and 0x1 & 0x301 is non-zero, so only
            // this group and its matching write near the end run.
            if ((dirtyFlags & 0x301L) != 0) {

                    // With no view model the LiveData stays null, and the default values below
                    // apply.
                    if (viewmodel != null) {
                        // read viewmodel.showProgress
                        viewmodelShowProgress = viewmodel.getShowProgress();
                    }
                    // Moves the slot 0 observer onto the current LiveData, or drops it when that
                    // is null, so later value changes reach onFieldChange(0, ...).
                    updateLiveDataRegistration(0, viewmodelShowProgress);


                    // A missing LiveData or a null value unboxes to false, and that false is what
                    // goneUnless then receives.
                    if (viewmodelShowProgress != null) {
                        // read viewmodel.showProgress.getValue()
                        viewmodelShowProgressGetValue = viewmodelShowProgress.getValue();
                    }


                    // read safeUnbox(viewmodel.showProgress.getValue())
                    safeUnboxViewmodelShowProgressGetValue1 = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelShowProgressGetValue);
            }
            if ((dirtyFlags & 0x304L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.alarmLabelStrResId
                        viewmodelAlarmLabelStrResId = viewmodel.getAlarmLabelStrResId();
                    }
                    updateLiveDataRegistration(2, viewmodelAlarmLabelStrResId);


                    // The resource id is resolved to a string here, using the root view's context,
                    // rather than in the view model.
                    if (viewmodelAlarmLabelStrResId != null) {
                        // read viewmodel.alarmLabelStrResId.getValue()
                        viewmodelAlarmLabelStrResIdGetValue = viewmodelAlarmLabelStrResId.getValue();
                    }


                    // read safeUnbox(viewmodel.alarmLabelStrResId.getValue())
                    safeUnboxViewmodelAlarmLabelStrResIdGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelAlarmLabelStrResIdGetValue);


                    // read context.getString(safeUnbox(viewmodel.alarmLabelStrResId.getValue()))
                    viewmodelGetStringAlarmLabelStrResId = getRoot().getContext().getString(safeUnboxViewmodelAlarmLabelStrResIdGetValue);
            }
            if ((dirtyFlags & 0x368L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.alarmLayoutBackgroundDrawableResId
                        viewmodelAlarmLayoutBackgroundDrawableResId = viewmodel.getAlarmLayoutBackgroundDrawableResId();
                        // read viewmodel.alarmLayoutBackgroundColorResId
                        viewmodelAlarmLayoutBackgroundColorResId = viewmodel.getAlarmLayoutBackgroundColorResId();
                        // read viewmodel.alarmLayoutBackgroundAlpha
                        viewmodelAlarmLayoutBackgroundAlpha = viewmodel.getAlarmLayoutBackgroundAlpha();
                    }
                    updateLiveDataRegistration(3, viewmodelAlarmLayoutBackgroundDrawableResId);
                    updateLiveDataRegistration(5, viewmodelAlarmLayoutBackgroundColorResId);
                    updateLiveDataRegistration(6, viewmodelAlarmLayoutBackgroundAlpha);


                    // These stay boxed and may be null, because setViewBackground takes all three
                    // as Integer objects.
                    if (viewmodelAlarmLayoutBackgroundDrawableResId != null) {
                        // read viewmodel.alarmLayoutBackgroundDrawableResId.getValue()
                        viewmodelAlarmLayoutBackgroundDrawableResIdGetValue = viewmodelAlarmLayoutBackgroundDrawableResId.getValue();
                    }
                    if (viewmodelAlarmLayoutBackgroundColorResId != null) {
                        // read viewmodel.alarmLayoutBackgroundColorResId.getValue()
                        viewmodelAlarmLayoutBackgroundColorResIdGetValue = viewmodelAlarmLayoutBackgroundColorResId.getValue();
                    }
                    if (viewmodelAlarmLayoutBackgroundAlpha != null) {
                        // read viewmodel.alarmLayoutBackgroundAlpha.getValue()
                        viewmodelAlarmLayoutBackgroundAlphaGetValue = viewmodelAlarmLayoutBackgroundAlpha.getValue();
                    }
            }
            // The colour resource id is turned into a colour int with ContextCompat.getColor
            // before setTextColor, which takes a colour value rather than a resource id.
            if ((dirtyFlags & 0x310L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.alarmLabelTextColorResId
                        viewmodelAlarmLabelTextColorResId = viewmodel.getAlarmLabelTextColorResId();
                    }
                    updateLiveDataRegistration(4, viewmodelAlarmLabelTextColorResId);


                    if (viewmodelAlarmLabelTextColorResId != null) {
                        // read viewmodel.alarmLabelTextColorResId.getValue()
                        viewmodelAlarmLabelTextColorResIdGetValue = viewmodelAlarmLabelTextColorResId.getValue();
                    }


                    // read safeUnbox(viewmodel.alarmLabelTextColorResId.getValue())
                    safeUnboxViewmodelAlarmLabelTextColorResIdGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelAlarmLabelTextColorResIdGetValue);


                    // read context.getColor(safeUnbox(viewmodel.alarmLabelTextColorResId.getValue()))
                    viewmodelAlarmLabelTextColorResIdGetValueViewDataBin = androidx.core.content.ContextCompat.getColor(getRoot().getContext(), safeUnboxViewmodelAlarmLabelTextColorResIdGetValue);
            }
            // The float alpha unboxes to 0f when the LiveData or its value is null.
            if ((dirtyFlags & 0x380L) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.alarmLabelTextAlpha
                        viewmodelAlarmLabelTextAlpha = viewmodel.getAlarmLabelTextAlpha();
                    }
                    updateLiveDataRegistration(7, viewmodelAlarmLabelTextAlpha);


                    if (viewmodelAlarmLabelTextAlpha != null) {
                        // read viewmodel.alarmLabelTextAlpha.getValue()
                        viewmodelAlarmLabelTextAlphaGetValueFloat0 = viewmodelAlarmLabelTextAlpha.getValue();
                    }


                    // read safeUnbox(viewmodel.alarmLabelTextAlpha.getValue())
                    safeUnboxViewmodelAlarmLabelTextAlphaGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelAlarmLabelTextAlphaGetValueFloat0);
            }
        }
        // Writes run after all reads, and each uses the same mask as its read group, so only views
        // whose inputs changed are touched.
        if ((dirtyFlags & 0x304L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.alarmLabel, viewmodelGetStringAlarmLabelStrResId);
        }
        if ((dirtyFlags & 0x310L) != 0) {

            this.alarmLabel.setTextColor(viewmodelAlarmLabelTextColorResIdGetValueViewDataBin);
        }
        if ((dirtyFlags & 0x380L) != 0) {

            if (getBuildSdkInt() >= 11) {
                this.alarmLabel.setAlpha(safeUnboxViewmodelAlarmLabelTextAlphaGetValue);
            }
        }
        // Only invalidateAll sets 0x200, so the listener is set on a full rebind and not when the
        // view model changes; the click handler reads mViewmodel itself.
        if ((dirtyFlags & 0x200L) != 0) {

            this.alarmLayout.setOnClickListener(mCallback13);
        }
        if ((dirtyFlags & 0x368L) != 0) {

            com.lorvinex.util.BindingAdaptersKt.setViewBackground(this.alarmLayout, viewmodelAlarmLayoutBackgroundDrawableResIdGetValue, viewmodelAlarmLayoutBackgroundColorResIdGetValue, viewmodelAlarmLayoutBackgroundAlphaGetValue);
        }
        if ((dirtyFlags & 0x301L) != 0) {

            com.lorvinex.util.BindingAdaptersKt.goneUnless(this.noAlarmEnableProgress, safeUnboxViewmodelShowProgressGetValue1);
        }
        // Runs the included header's pending bindings as part of this pass.
        executeBindingsOn(header);
    }
    // Listener Stub Implementations
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Reads the current field at click time, so a listener installed once keeps working after
        // setViewmodel; sourceId is not checked, and mCallback13, made with id 1, is the only
        // callback.
        com.lorvinex.alarm.AlarmViewModel viewmodel = mViewmodel;
        // viewmodel != null
        boolean viewmodelJavaLangObjectNull = false;



        viewmodelJavaLangObjectNull = (viewmodel) != (null);
        // A click with no view model set does nothing.
        if (viewmodelJavaLangObjectNull) {


            viewmodel.start();
        }
    }
}
