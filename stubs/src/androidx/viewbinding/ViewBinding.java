/*
 * Stand-in for androidx.viewbinding.ViewBinding (the view-binding runtime is not on a served
 * registry), written from its callers: the generated *Binding classes return their root view.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
