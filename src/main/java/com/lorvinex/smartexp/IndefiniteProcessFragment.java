/*
 * A retained fragment that shows one fixed status string while an open-ended process runs, and
 * tells IStatusFragment callers whether it is done. The string resource id is kept in the
 * arguments Bundle, so onCreate restores it whichever constructor was used. The done flag lives
 * only in memory and is changed from outside through setDone.
 */
package com.lorvinex.smartexp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import timber.log.Timber;

/**
 * IStatusFragment's isVisible and isHidden are met by Fragment's own public methods, so they are
 * not overridden here.
 */
public class IndefiniteProcessFragment extends Fragment implements IStatusFragment {
    private int resId;
    /**
     * Not kept in the arguments. It survives configuration changes only because the instance is
     * retained, and starts false in a newly created instance.
     */
    private boolean done;

    private static final String RES_ID = "resId";

    /**
     * For the system, which re-creates the fragment with its arguments.
     */
    public IndefiniteProcessFragment() {
    }

    /**
     * resId must be a string resource, since it goes straight to setText. It is kept in the
     * arguments too, so a re-created fragment shows the same text.
     */
    public IndefiniteProcessFragment(final int resId) {
        this.resId = resId;
        this.done = false;
        Bundle args = new Bundle();
        args.putInt(RES_ID, resId);
        setArguments(args);
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate (" + this.hashCode() + ")");
        // Read from the arguments rather than the field, so an instance made with the no-argument
        // constructor also gets it; requireArguments throws if no arguments were set.
        resId = requireArguments().getInt(RES_ID);
        // Keeps this instance, and with it the done flag, across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("onCreateView (" + this.hashCode() + ")");
        super.onCreateView(inflater, container, savedInstanceState);
        final View root = inflater.inflate(R.layout.process_indefinite, container, false);
        final TextView text = root.findViewById(R.id.process_indefinite_status);
        text.setText(resId);
        return root;
    }

    @Override
    public void onDestroyView() {
        Timber.d("onDestroyView (" + this.hashCode() + ")");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy (" + this.hashCode() + ")");
        super.onDestroy();
    }

    /**
     * Never asks to stay hidden and never counts as low priority.
     */
    @Override
    public boolean remainHidden() {
        return false;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public boolean isLowPriority() {
        return false;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }
}
