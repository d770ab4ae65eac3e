/*
 * Concrete binding for cert_upload: it maps the inflated layout into sixteen slots, fills
 * CertUploadBinding's fields from them and holds no variables or expressions of its own. Its only
 * state is a dirty mask with 0x1 for the overlay, 0x2 for the header and 0x4 for a full
 * invalidation. A rebind clears that mask and runs the pending bindings of the two included
 * layouts, so all view work is done by them.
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

public class CertUploadBindingImpl extends CertUploadBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slots 1 and 2 each contain one include: the title layout, bound into slot 3, sits inside
        // slot 1, and the progress_overlay layout, bound into slot 4, sits inside slot 2.
        sIncludes = new ViewDataBinding.IncludedLayouts(16);
        sIncludes.setIncludes(1, 
            new String[] {"title"},
            new int[] {3},
            new int[] {R.layout.title});
        sIncludes.setIncludes(2, 
            new String[] {"progress_overlay"},
            new int[] {4},
            new int[] {R.layout.progress_overlay});
        // Views located by resource id, each mapped to a slot from 5 to 15; slots 0 to 4 are the
        // root, the two tagged containers and the two include bindings.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.cert_upload_body, 5);
        sViewsWithIds.put(R.id.change_cert_type_text, 6);
        sViewsWithIds.put(R.id.radio_group_change_cert_type, 7);
        sViewsWithIds.put(R.id.radio_cert_type_0d, 8);
        sViewsWithIds.put(R.id.radio_cert_type_01, 9);
        sViewsWithIds.put(R.id.change_cert_text, 10);
        sViewsWithIds.put(R.id.device_cert_spinner, 11);
        sViewsWithIds.put(R.id.change_cert_error_text, 12);
        sViewsWithIds.put(R.id.log_list_container, 13);
        sViewsWithIds.put(R.id.log_list, 14);
        sViewsWithIds.put(R.id.cert_change_button, 15);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public CertUploadBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 16 is the slot count: 0 is the root, 1 to 4 come from tags and includes, and 5 to 15
        // come from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 16, sIncludes, sViewsWithIds));
    }
    @SuppressLint("RestrictedApi")
    private CertUploadBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 2 observable local fields: 0 is overlay and 1 is header, matching onFieldChange.
        super(bindingComponent, root, 2
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[2]
            , (com.google.android.material.button.MaterialButton) bindings[15]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[12]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[10]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[6]
            , (androidx.appcompat.widget.AppCompatSpinner) bindings[11]
            , (com.lorvinex.smartexp.databinding.TitleBinding) bindings[3]
            , (androidx.recyclerview.widget.RecyclerView) bindings[14]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[13]
            , (com.lorvinex.smartexp.databinding.ProgressOverlayBinding) bindings[4]
            , (com.google.android.material.radiobutton.MaterialRadioButton) bindings[9]
            , (com.google.android.material.radiobutton.MaterialRadioButton) bindings[8]
            , (android.widget.RadioGroup) bindings[7]
            );
        // The tags were only needed to find these views during mapping; they are cleared once the
        // views are held in fields.
        this.bodyWrapper.setTag(null);
        this.certUploadTitle.setTag(null);
        // Both included bindings are made children of this one, so they are rebound from this
        // binding's executeBindings.
        setContainedBinding(this.header);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setContainedBinding(this.overlay);
        setRootTag(root);
        // A full invalidation at the end of construction makes the first pass rebind both included
        // layouts.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // executeBindings tests no bits, so any nonzero value here only means a pass is
                // pending.
                mDirtyFlags = 0x4L;
        }
        header.invalidateAll();
        overlay.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Pending if this binding has any bit set or either included binding still has work.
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
        // Nothing is stored here, and every id, known or not, returns true.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // Both included bindings get the same lifecycle owner so their LiveData observers follow
        // it too.
        super.setLifecycleOwner(lifecycleOwner);
        header.setLifecycleOwner(lifecycleOwner);
        overlay.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is overlay and 1 is header; any other id returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeOverlay((com.lorvinex.smartexp.databinding.ProgressOverlayBinding) object, fieldId);
            case 1 :
                return onChangeHeader((com.lorvinex.smartexp.databinding.TitleBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeOverlay(com.lorvinex.smartexp.databinding.ProgressOverlayBinding Overlay, int fieldId) {
        // Sets bit 0x1 only for a whole-binding change (BR._all); the bit just marks the binding
        // pending.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeHeader(com.lorvinex.smartexp.databinding.TitleBinding Header, int fieldId) {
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
            // Clearing the bits is this binding's only work of its own; the included bindings then
            // apply their pending updates, header first, then overlay.
            mDirtyFlags = 0;
        }
        executeBindingsOn(header);
        executeBindingsOn(overlay);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
