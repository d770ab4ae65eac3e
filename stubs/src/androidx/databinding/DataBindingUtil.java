/*
 * Stand-in for androidx.databinding.DataBindingUtil (the data-binding runtime is not on a served
 * registry), written from its callers: the generated binding classes and ViewDataBinding. The
 * layouts are mapped by the app's mapper, loaded by name as the runtime loads feature mappers, and
 * by the mappers it names in collectDependencies.
 */
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class DataBindingUtil {
    private static final List<DataBinderMapper> sMappers = new ArrayList<>();
    private static DataBindingComponent sDefaultComponent = null;

    private static final String APP_MAPPER = "com.lorvinex.smartexp.DataBinderMapperImpl";

    static {
        try {
            DataBinderMapper app = (DataBinderMapper) Class.forName(APP_MAPPER)
                    .getDeclaredConstructor().newInstance();
            sMappers.add(app);
            sMappers.addAll(app.collectDependencies());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No data-binding mapper " + APP_MAPPER, e);
        }
    }

    private DataBindingUtil() {
    }

    /** The component used when a binding is inflated or bound without one; null if none is set. */
    @Nullable
    public static DataBindingComponent getDefaultComponent() {
        return sDefaultComponent;
    }

    /**
     * Inflates layoutId and binds it. When the views are added to parent, the views that the
     * inflation added are bound (several for a merge root).
     */
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
            @Nullable ViewGroup parent, boolean attachToParent,
            @Nullable DataBindingComponent bindingComponent) {
        final boolean useChildren = parent != null && attachToParent;
        final int startChildren = useChildren ? parent.getChildCount() : 0;
        final View view = inflater.inflate(layoutId, parent, attachToParent);
        if (!useChildren) {
            return bind(bindingComponent, view, layoutId);
        }
        final int added = parent.getChildCount() - startChildren;
        if (added == 1) {
            return bind(bindingComponent, parent.getChildAt(startChildren), layoutId);
        }
        final View[] roots = new View[added];
        for (int i = 0; i < added; i++) {
            roots[i] = parent.getChildAt(startChildren + i);
        }
        return bind(bindingComponent, roots, layoutId);
    }

    /** The binding already set on root, or a new one from the first mapper that knows layoutId. */
    @SuppressWarnings("unchecked")
    static <T extends ViewDataBinding> T bind(DataBindingComponent bindingComponent, View root,
            int layoutId) {
        ViewDataBinding binding = ViewDataBinding.getBinding(root);
        for (int i = 0; binding == null && i < sMappers.size(); i++) {
            binding = sMappers.get(i).getDataBinder(bindingComponent, root, layoutId);
        }
        return (T) binding;
    }

    @SuppressWarnings("unchecked")
    static <T extends ViewDataBinding> T bind(DataBindingComponent bindingComponent, View[] roots,
            int layoutId) {
        ViewDataBinding binding = null;
        for (int i = 0; binding == null && i < sMappers.size(); i++) {
            binding = sMappers.get(i).getDataBinder(bindingComponent, roots, layoutId);
        }
        return (T) binding;
    }
}
