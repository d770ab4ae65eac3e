/*
 * Binds the sw600dp variant of the certificate-upload layout to its CertUploadBinding fields.
 * Static tables map view ids and two included layouts to slots in a 20-entry array, which the
 * public constructor fills through mapBindings and the private constructor hands to the
 * superclass. The class binds no expressions of its own, so its work is keeping the two nested
 * bindings, header and overlay, in step with it: invalidation, pending checks, lifecycle owner and
 * execution are all forwarded to both. A long dirty mask records which nested binding changed, and
 * every read or write of it is synchronized on this instance.
 */
package com.lorvinex.smartexp.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lorvinex.smartexp.BR;

public class CertUploadBindingSw600dpImpl extends CertUploadBinding {

    /**
     * Slot 1 hosts the title include, which lands in slot 3, and slot 2 hosts the progress_overlay
     * include, which lands in slot 4; 20 is the size of the bindings array.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(20);
        sIncludes.setIncludes(1,
                new String[] {"title"},
                new int[] {3},
                new int[] {com.lorvinex.smartexp.R.layout.title});
        sIncludes.setIncludes(2,
                new String[] {"progress_overlay"},
                new int[] {4},
                new int[] {com.lorvinex.smartexp.R.layout.progress_overlay});
        // Maps each plain view id to its slot (5 to 19), so the constructor can cast each slot to
        // its view type.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.lorvinex.smartexp.R.id.cert_upload_body, 5);
        sViewsWithIds.put(com.lorvinex.smartexp.R.id.guideline, 6);
        sViewsWithIds.put(com.lorvinex.smartexp.R.id.change_cert_type_text, 7);
        sViewsWithIds.put(com.lorvinex.smartexp.R.id.radio_group_change_cert_type, 8);
        sViewsWithIds.put(com.lorvinex.smartexp.R.id.radio_cert_type_0d, 9);
        sViewsWithIds.put(com.lorvinex.smartexp.R.id.radio_cert_type_01, 10);
        sViewsWithIds.put(com.lorvinex.smartexp.R.id.upload_cert_text, 11);
        sViewsWithIds.put(com.lorvinex.smartexp.R.id.upload_cert_spinner, 12);
        sViewsWithIds.put(com.lorvinex.smartexp.R.id.upload_cert_error_text, 13);
        sViewsWithIds.put(com.lorvinex.smartexp.R.id.change_cert_text, 14);
        sViewsWithIds.put(com.lorvinex.smartexp.R.id.device_cert_spinner, 15);
        sViewsWithIds.put(com.lorvinex.smartexp.R.id.change_cert_error_text, 16);
        sViewsWithIds.put(com.lorvinex.smartexp.R.id.log_list_container, 17);
        sViewsWithIds.put(com.lorvinex.smartexp.R.id.log_list, 18);
        sViewsWithIds.put(com.lorvinex.smartexp.R.id.cert_change_button, 19);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public CertUploadBindingSw600dpImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks root and returns a 20-slot array whose indexes match sIncludes and
        // sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
    }
    private CertUploadBindingSw600dpImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 is the number of observed local fields, matching the two cases (0 overlay, 1
        // header) in onFieldChange.
        super(bindingComponent, root, 2
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[2]
            , (com.google.android.material.button.MaterialButton) bindings[19]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[16]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[14]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[7]
            , (androidx.appcompat.widget.AppCompatSpinner) bindings[15]
            , (androidx.constraintlayout.widget.Guideline) bindings[6]
            , (TitleBinding) bindings[3]
            , (androidx.recyclerview.widget.RecyclerView) bindings[18]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[17]
            , (ProgressOverlayBinding) bindings[4]
            , (com.google.android.material.radiobutton.MaterialRadioButton) bindings[10]
            , (com.google.android.material.radiobutton.MaterialRadioButton) bindings[9]
            , (android.widget.RadioGroup) bindings[8]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[13]
            , (androidx.appcompat.widget.AppCompatSpinner) bindings[12]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[11]
            );
        this.bodyWrapper.setTag(null);
        this.certUploadTitle.setTag(null);
        // Registers header as a contained binding of this one, and overlay likewise below.
        setContainedBinding(this.header);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setContainedBinding(this.overlay);
        setRootTag(root);
        // Must come after header and overlay are assigned, because invalidateAll dereferences
        // both; it sets the first mask and schedules the first bind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment rather than OR: bit 0x4 alone marks a full refresh, and losing
                // earlier bits does no harm because executeBindings clears the whole mask anyway.
                mDirtyFlags = 0x4L;
        }
        header.invalidateAll();
        overlay.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Returns true if this mask or either nested binding has work left, checking this mask
            // first.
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
        // Accepts any variable id and returns true without storing the value.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // Passes the owner down so header and overlay observe the same lifecycle as this binding.
        super.setLifecycleOwner(lifecycleOwner);
        header.setLifecycleOwner(lifecycleOwner);
        overlay.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Ids 0 and 1 match flag bits 0x1 and 0x2; any other id reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeOverlay((ProgressOverlayBinding) object, fieldId);
            case 1 :
                return onChangeHeader((TitleBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeOverlay(ProgressOverlayBinding OverlayBinding, int fieldId) {
        // Only a whole-binding change (BR._all) sets bit 0x1; any other field id returns false and
        // leaves the mask as it was.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeHeader(TitleBinding HeaderBinding, int fieldId) {
        // Same rule as onChangeOverlay, but for header and bit 0x2.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clears the mask before delegating, so a change reported while the nested bindings
            // execute sets a new bit instead of being wiped.
            mDirtyFlags = 0;
        }
        // Runs header's pending bindings first, then overlay's.
        executeBindingsOn(header);
        executeBindingsOn(overlay);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): overlay
        flag 1 (0x2L): header
        flag 2 (0x4L): null
    flag mapping end*/
}
