/*
 * Part of the Android host stand-in (not app code): android.widget.Filter as a phone runs it. A phone
 * filters after the caller's current work and hands the results and the listener's call back to the
 * caller's looper later; Robolectric's own shadow does all of it at once, inside filter(), so a
 * caller that sets state right after filter() would be told too early. Here the filtering, the
 * results and the listener run in one later message of the caller's looper (the main looper for a
 * thread without one).
 */
package com.lorvinex.launcher;

import android.os.Handler;
import android.os.Looper;
import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Filter.class)
public class AsyncFilter {
    @RealObject private Filter real;

    @Implementation
    protected void filter(CharSequence constraint, Filter.FilterListener listener) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(() -> {
            try {
                Class<?> type = Class.forName("android.widget.Filter$FilterResults");
                Object results = ReflectionHelpers.callInstanceMethod(real, "performFiltering",
                        ClassParameter.from(CharSequence.class, constraint));
                if (results == null) results = ReflectionHelpers.newInstance(type);
                ReflectionHelpers.callInstanceMethod(real, "publishResults",
                        ClassParameter.from(CharSequence.class, constraint), ClassParameter.from(type, results));
                if (listener != null) listener.onFilterComplete(ReflectionHelpers.getField(results, "count"));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
