/*
 * Concrete title binding that tracks pending work in a small bit mask. Bit 0x1 marks a new
 * ViewTitle and bit 0x2 marks a full invalidation. The setter and invalidateAll set bits under the
 * object's lock and request a rebind. executeBindings then takes and clears the mask in one locked
 * step, reads the ViewTitle's int title, resolves it as a string resource through the root view's
 * context, and writes the text into the title view. The separator view is held but never updated
 * here.
 */
package com.lorvinex.smartexp.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.lorvinex.ViewTitle;

public class TitleBindingImpl extends TitleBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    sViewsWithIds = null;
  }

  /**
   * Starts with every bit set, so hasPendingBindings reports true even before the constructor's
   * invalidateAll narrows the mask to 0x2.
   */
  private long mDirtyFlags = -1L;

  public TitleBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View[] roots) {
    // mapBindings collects the 2 bound views into array slots 0 and 1. No included layouts or
    // extra id map are used.
    this(bindingComponent, roots, mapBindings(bindingComponent, roots, 2, sIncludes, sViewsWithIds));
  }

  private TitleBindingImpl(DataBindingComponent bindingComponent, View[] roots,
      Object[] bindings) {
    // Local field count 0: this binding observes no observable fields.
    super(bindingComponent, roots[0], 0
        , (AppCompatTextView) bindings[0]
        , (View) bindings[1]
        );
    this.title.setTag(null);
    this.titleSeparator.setTag(null);
    setRootTag(roots);
    // Sets the mask to 0x2, so the first executeBindings writes the title text even if no
    // ViewTitle was ever set.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x2L;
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

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Variable id 1 is the only one this binding accepts. Any other id returns false so a caller
    // can tell that the variable was not applied.
    if (1 == variableId) {
      setViewTitle((ViewTitle) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setViewTitle(@Nullable ViewTitle ViewTitle) {
    this.mViewTitle = ViewTitle;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    // Uses the same id 1 so that listeners on this binding see the ViewTitle change.
    notifyPropertyChanged(1);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // With no observed fields there is nothing to react to, so every call reports no change.
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      // Clearing inside the lock means a setter running during this pass sets its bit afterwards,
      // which triggers another pass instead of being lost.
      mDirtyFlags = 0;
    }
    java.lang.String javaLangStringViewTitleTitle = null;
    com.lorvinex.ViewTitle ViewTitle = mViewTitle;
    int viewTitleTitle = 0;

    // Mask 0x3 covers both bits, so either a new ViewTitle (0x1) or a full invalidation (0x2)
    // recomputes the text.
    if ((dirtyFlags & 0x3L) != 0) {
        if (ViewTitle != null) {
          // read ViewTitle.title
          viewTitleTitle = ViewTitle.getTitle();
        }

        // read root.Context.getString(ViewTitle.title)
        javaLangStringViewTitleTitle = getRoot().getContext().getString(viewTitleTitle);
    }
    // The same mask gates the write, so a pass with neither bit set leaves the text view
    // untouched.
    if ((dirtyFlags & 0x3L) != 0) {
      TextViewBindingAdapter.setText(this.title, javaLangStringViewTitleTitle);
    }
  }
}
