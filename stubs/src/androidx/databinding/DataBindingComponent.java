/*
 * Stand-in for androidx.databinding.DataBindingComponent (the data-binding runtime is not on a
 * served registry), written from its callers. The app declares no instance binding adapters, so
 * the component has no members; it is only passed through to the binding classes.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
