/*
 * Binds an alarm screen layout to an AlarmViewModel by observing eight LiveData values and pushing
 * them into a label, a clickable layout, a progress bar and an included title binding. Setters and
 * observer callbacks only set bits in mDirtyFlags under the instance lock and ask for a rebind.
 * executeBindings later takes those bits, re-reads and re-registers only the affected LiveData,
 * and applies the results to the views. Clicks on the alarm layout come back through
 * _internalCallbackOnClick, which calls start on the view model that is current at click time. The
 * included title binding is invalidated, given the lifecycle owner and executed together with this
 * one.
 */
package com.lorvinex.smartexp.databinding;

import android.annotation.SuppressLint;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.lorvinex.smartexp.BR;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.generated.callback.OnClickListener;

/**
 * Implements the listener interface so the single OnClickListener callback, created with id 1,
 * routes clicks into _internalCallbackOnClick.
 */
public class AlarmBindingSw600dpImpl extends AlarmBinding implements OnClickListener.Listener {

    /**
     * Six binding slots; the view in slot 1 contains one include of the title layout, whose
     * binding is placed in slot 5.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(6);
        sIncludes.setIncludes(1, 
            new String[] {"title"},
            new int[] {5},
            new int[] {R.layout.title});
        // No views are looked up by plain resource id here; every bound view is reached through
        // its binding tag or the include.
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    /**
     * Built once in the constructor and attached to alarmLayout on a full rebind; it holds no view
     * model, so swapping the view model needs no new listener.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback1;

    public AlarmBindingSw600dpImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks root and fills a 6-element array: 0 root layout, 1 alarmTitle, 2
        // alarmLayout, 3 alarmLabel, 4 noAlarmEnableProgress, 5 the included title binding.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    @SuppressLint("RestrictedApi")
    private AlarmBindingSw600dpImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 8 is the number of observable local fields, matching ids 0 to 7 in onFieldChange; the
        // slots are cast in the order the base constructor takes them.
        super(bindingComponent, root, 8
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[2]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (com.lorvinex.smartexp.databinding.TitleBinding) bindings[5]
            , (android.widget.ProgressBar) bindings[4]
            );
        // The tags were only needed for mapBindings to find these views; they are cleared once the
        // views are held in fields.
        this.alarmLabel.setTag(null);
        this.alarmLayout.setTag(null);
        this.alarmTitle.setTag(null);
        // Makes header a child of this binding, so its rebinds are driven from this binding's
        // pass.
        setContainedBinding(this.header);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.noAlarmEnableProgress.setTag(null);
        // Attaches this binding to the root view so it can be found from that view.
        setRootTag(root);
        // listeners
        mCallback1 = new OnClickListener(this, 1);
        // Ends with a full invalidation so the first executeBindings pass applies every value and
        // attaches the click listener.
        invalidateAll();
    }

    /**
     * Replaces the flags rather than OR-ing them, because 0x200 alone is enough: every mask in
     * executeBindings contains 0x200. Example: after this call 0x200 & 0x304 is nonzero, so the
     * label text is recomputed even though bit 0x4 is not set.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x200L;
        }
        // The included title keeps its own flags, so it has to be invalidated separately.
        header.invalidateAll();
        requestRebind();
    }

    /**
     * Pending if any bit of this binding is set or the header still has work; the lock is released
     * before the header is asked.
     */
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
        return false;
    }

    /**
     * Only variable id 2 is accepted and routed to setViewmodel; any other id returns false
     * without storing anything, which tells the caller the variable is not part of this layout.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (2 == variableId) {
            setViewmodel((com.lorvinex.alarm.AlarmViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Sets bit 0x100, which is part of every mask in executeBindings, so the next pass re-reads
     * and re-registers all eight LiveData from the new object; notifyPropertyChanged(2) reports
     * the change to observers of this binding.
     */
    @Override
    public void setViewmodel(@Nullable com.lorvinex.alarm.AlarmViewModel Viewmodel) {
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            mDirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        header.setLifecycleOwner(lifecycleOwner);
    }

    /**
     * Called when a registered observable changes. Ids 0 to 7 map in order to bits 0x1 to 0x80,
     * and a true return asks the library for a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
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
        return false;
    }
    /**
     * Each onChange method here reacts only to BR._all, the whole-value change a LiveData reports;
     * any other field id leaves the flags untouched and returns false.
     */
    private boolean onChangeViewmodelShowProgress(androidx.lifecycle.LiveData<java.lang.Boolean> ViewmodelShowProgress, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x2 feeds no mask in executeBindings: it only makes the binding pending and triggers a
     * pass, where executeBindingsOn(header) runs anyway.
     */
    private boolean onChangeHeader(com.lorvinex.smartexp.databinding.TitleBinding Header, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelAlarmLabelStrResId(androidx.lifecycle.LiveData<java.lang.Integer> ViewmodelAlarmLabelStrResId, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelAlarmLayoutBackgroundDrawableResId(androidx.lifecycle.LiveData<java.lang.Integer> ViewmodelAlarmLayoutBackgroundDrawableResId, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelAlarmLabelTextColorResId(androidx.lifecycle.LiveData<java.lang.Integer> ViewmodelAlarmLabelTextColorResId, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelAlarmLayoutBackgroundColorResId(androidx.lifecycle.LiveData<java.lang.Integer> ViewmodelAlarmLayoutBackgroundColorResId, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelAlarmLayoutBackgroundAlpha(androidx.lifecycle.LiveData<java.lang.Integer> ViewmodelAlarmLayoutBackgroundAlpha, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelAlarmLabelTextAlpha(androidx.lifecycle.LiveData<java.lang.Float> ViewmodelAlarmLabelTextAlpha, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    /**
     * Each block runs when its own LiveData bit, 0x100 (new view model) or 0x200 (full
     * invalidation) is set. The same mask guards the matching view update further down, so a value
     * is never applied in a pass that skipped computing it.
     */
    @Override
    @SuppressLint("RestrictedApi")
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and clearing the flags together under the lock means a change that arrives
            // during this pass sets fresh bits for another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Read once into a local so a concurrent setViewmodel cannot swap the object halfway
        // through the pass.
        com.lorvinex.alarm.AlarmViewModel Viewmodel = mViewmodel;
        androidx.lifecycle.LiveData<java.lang.Boolean> viewmodelShowProgress = null;
        java.lang.Boolean viewmodelShowProgressGetValue = null;
        boolean viewmodelShowProgressBoolean = false;
        androidx.lifecycle.LiveData<java.lang.Integer> viewmodelAlarmLabelStrResId = null;
        java.lang.Integer viewmodelAlarmLabelStrResIdGetValue = null;
        int viewmodelAlarmLabelStrResIdInt = 0;
        java.lang.String alarmLabelText = null;
        androidx.lifecycle.LiveData<java.lang.Integer> viewmodelAlarmLayoutBackgroundDrawableResId = null;
        androidx.lifecycle.LiveData<java.lang.Integer> viewmodelAlarmLayoutBackgroundColorResId = null;
        androidx.lifecycle.LiveData<java.lang.Integer> viewmodelAlarmLayoutBackgroundAlpha = null;
        android.content.Context rootContext = null;
        java.lang.Integer viewmodelAlarmLayoutBackgroundDrawableResIdGetValue = null;
        java.lang.Integer viewmodelAlarmLayoutBackgroundColorResIdGetValue = null;
        java.lang.Integer viewmodelAlarmLayoutBackgroundAlphaGetValue = null;
        int viewmodelAlarmLabelTextColorResIdLabelTextColorRootGetContextViewmodelAlarmLabelTextColorResId = 0;
        android.content.Context colorContext = null;
        int colorContextGetColorViewmodelAlarmLabelTextColorResId = 0;
        androidx.lifecycle.LiveData<java.lang.Integer> viewmodelAlarmLabelTextColorResId = null;
        java.lang.Integer viewmodelAlarmLabelTextColorResIdGetValue = null;
        float viewmodelAlarmLabelTextAlphaFloat0 = 0.0f;
        androidx.lifecycle.LiveData<java.lang.Float> viewmodelAlarmLabelTextAlpha = null;
        java.lang.Float viewmodelAlarmLabelTextAlphaGetValue = null;

        // Mask 0x301 is full invalidation 0x200, plus view model 0x100, plus showProgress 0x1.
        if ((dirtyFlags & 0x301L) != 0) {


                if (Viewmodel != null) {
                    // read viewmodel.showProgress
                    viewmodelShowProgress = Viewmodel.getShowProgress();
                }
                // Moves the slot 0 observer to the current LiveData; with no view model the value
                // passed is null, and slot 0 is left observing nothing.
                updateLiveDataRegistration(0, viewmodelShowProgress);


                if (viewmodelShowProgress != null) {
                    // read viewmodel.showProgress.getValue()
                    viewmodelShowProgressGetValue = viewmodelShowProgress.getValue();
                }


                // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.showProgress.getValue())
                viewmodelShowProgressBoolean = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelShowProgressGetValue);
        }
        // Mask 0x304 is 0x200, plus 0x100, plus alarmLabelStrResId 0x4.
        if ((dirtyFlags & 0x304L) != 0) {


                if (Viewmodel != null) {
                    // read viewmodel.alarmLabelStrResId
                    viewmodelAlarmLabelStrResId = Viewmodel.getAlarmLabelStrResId();
                }
                updateLiveDataRegistration(2, viewmodelAlarmLabelStrResId);


                if (viewmodelAlarmLabelStrResId != null) {
                    // read viewmodel.alarmLabelStrResId.getValue()
                    viewmodelAlarmLabelStrResIdGetValue = viewmodelAlarmLabelStrResId.getValue();
                }
            // A null Integer unboxes to 0.
            viewmodelAlarmLabelStrResIdInt = ViewDataBinding.safeUnbox(viewmodelAlarmLabelStrResIdGetValue);


            // The string resource id is resolved through the root view's context each time this
            // block runs.
            rootContext = getRoot().getContext();
            alarmLabelText = rootContext.getString(viewmodelAlarmLabelStrResIdInt);
        }
        // Mask 0x368 is 0x200, plus 0x100, plus backgroundAlpha 0x40, backgroundColorResId 0x20
        // and backgroundDrawableResId 0x8; the three values feed one call, so a change to any of
        // them re-reads all three.
        if ((dirtyFlags & 0x368L) != 0) {


                if (Viewmodel != null) {
                    // read viewmodel.alarmLayoutBackgroundDrawableResId
                    viewmodelAlarmLayoutBackgroundDrawableResId = Viewmodel.getAlarmLayoutBackgroundDrawableResId();
                    // read viewmodel.alarmLayoutBackgroundColorResId
                    viewmodelAlarmLayoutBackgroundColorResId = Viewmodel.getAlarmLayoutBackgroundColorResId();
                    // read viewmodel.alarmLayoutBackgroundAlpha
                    viewmodelAlarmLayoutBackgroundAlpha = Viewmodel.getAlarmLayoutBackgroundAlpha();
                }
                updateLiveDataRegistration(3, viewmodelAlarmLayoutBackgroundDrawableResId);
                updateLiveDataRegistration(5, viewmodelAlarmLayoutBackgroundColorResId);
                updateLiveDataRegistration(6, viewmodelAlarmLayoutBackgroundAlpha);


                // These three values stay boxed, so nulls reach setViewBackground unchanged.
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
        // Mask 0x310 is 0x200, plus 0x100, plus alarmLabelTextColorResId 0x10; the id is unboxed,
        // with null becoming 0, and then resolved to a color int through ContextCompat.getColor.
        if ((dirtyFlags & 0x310L) != 0) {


                if (Viewmodel != null) {
                    // read viewmodel.alarmLabelTextColorResId
                    viewmodelAlarmLabelTextColorResId = Viewmodel.getAlarmLabelTextColorResId();
                }
                updateLiveDataRegistration(4, viewmodelAlarmLabelTextColorResId);


                if (viewmodelAlarmLabelTextColorResId != null) {
                    // read viewmodel.alarmLabelTextColorResId.getValue()
                    viewmodelAlarmLabelTextColorResIdGetValue = viewmodelAlarmLabelTextColorResId.getValue();
                }


                // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.alarmLabelTextColorResId.getValue())
                viewmodelAlarmLabelTextColorResIdLabelTextColorRootGetContextViewmodelAlarmLabelTextColorResId = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelAlarmLabelTextColorResIdGetValue);

            colorContext = getRoot().getContext();
            // read androidx.core.content.ContextCompat.getColor(getRoot().getContext(), androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.alarmLabelTextColorResId.getValue()))
            colorContextGetColorViewmodelAlarmLabelTextColorResId = androidx.core.content.ContextCompat.getColor(colorContext, viewmodelAlarmLabelTextColorResIdLabelTextColorRootGetContextViewmodelAlarmLabelTextColorResId);
        }
        // Mask 0x380 is 0x200, plus 0x100, plus alarmLabelTextAlpha 0x80; a null Float unboxes to
        // 0.0f.
        if ((dirtyFlags & 0x380L) != 0) {


                if (Viewmodel != null) {
                    // read viewmodel.alarmLabelTextAlpha
                    viewmodelAlarmLabelTextAlpha = Viewmodel.getAlarmLabelTextAlpha();
                }
                updateLiveDataRegistration(7, viewmodelAlarmLabelTextAlpha);


                if (viewmodelAlarmLabelTextAlpha != null) {
                    // read viewmodel.alarmLabelTextAlpha.getValue()
                    viewmodelAlarmLabelTextAlphaGetValue = viewmodelAlarmLabelTextAlpha.getValue();
                }


                // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.alarmLabelTextAlpha.getValue())
                viewmodelAlarmLabelTextAlphaFloat0 = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelAlarmLabelTextAlphaGetValue);
        }
        // The view updates reuse the masks above, so each setter runs only when its value was
        // recomputed in this pass.
        if ((dirtyFlags & 0x304L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.alarmLabel, alarmLabelText);
        }
        if ((dirtyFlags & 0x310L) != 0) {

            this.alarmLabel.setTextColor(colorContextGetColorViewmodelAlarmLabelTextColorResId);
        }
        if ((dirtyFlags & 0x380L) != 0) {

                // View.setAlpha exists only from API level 11.
                if (getBuildSdkInt() >= 11) {

                    this.alarmLabel.setAlpha(viewmodelAlarmLabelTextAlphaFloat0);
                }
        }
        // Only a full invalidation attaches the listener; the callback reads mViewmodel at click
        // time, so a view model change needs no re-attach.
        if ((dirtyFlags & 0x200L) != 0) {

            this.alarmLayout.setOnClickListener(mCallback1);
        }
        if ((dirtyFlags & 0x368L) != 0) {

            com.lorvinex.util.BindingAdaptersKt.setViewBackground(this.alarmLayout, viewmodelAlarmLayoutBackgroundDrawableResIdGetValue, viewmodelAlarmLayoutBackgroundColorResIdGetValue, viewmodelAlarmLayoutBackgroundAlphaGetValue);
        }
        if ((dirtyFlags & 0x301L) != 0) {

            com.lorvinex.util.BindingAdaptersKt.goneUnless(this.noAlarmEnableProgress, viewmodelShowProgressBoolean);
        }
        // The included title binding applies its own pending bindings last, inside this same pass.
        executeBindingsOn(header);
    }
    /**
     * Entry point for mCallback1; sourceId is not checked because callback 1 is the only one here.
     * The view model is copied to a local so it cannot become null between the check and start();
     * a click with no view model set does nothing.
     */
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewmodel
        com.lorvinex.alarm.AlarmViewModel Viewmodel = mViewmodel;
        // viewmodel != null
        boolean viewmodelJavaLangObjectNull = false;



        viewmodelJavaLangObjectNull = (Viewmodel) != (null);
        if (viewmodelJavaLangObjectNull) {



            Viewmodel.start();
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
