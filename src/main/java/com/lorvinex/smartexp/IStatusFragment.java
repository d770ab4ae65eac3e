/*
 * Reports a status fragment's visibility, completion and priority, and exposes its Fragment.
 */
package com.lorvinex.smartexp;

import androidx.fragment.app.Fragment;

public interface IStatusFragment {
    boolean remainHidden();
    boolean isDone();
    boolean isLowPriority();
    boolean isVisible();
    boolean isHidden();
    Fragment getFragment();
}
