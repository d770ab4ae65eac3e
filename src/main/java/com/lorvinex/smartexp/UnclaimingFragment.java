/*
 * Shows a single status line, in the process_indefinite layout, while a device unclaim runs. It
 * reports itself as never done, never low priority and never kept hidden, so the status manager
 * treats it as a primary fragment. setStatus can be called before, during or after the view
 * exists, because the text is cached and applied again when the view is created.
 */
package com.lorvinex.smartexp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class UnclaimingFragment extends Fragment implements IStatusFragment {

    private TextView statusText;
    /**
     * Kept across view destruction so that a recreated view shows the last status. While it is
     * null, the view falls back to the unclaim-started string.
     */
    private String currentStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.process_indefinite, container, false);

        statusText = root.findViewById(R.id.process_indefinite_status);

        if(currentStatus != null) {
            statusText.setText(currentStatus);
        } else {
            statusText.setText(R.string.unclaim_device_started);
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleared so that setStatus only caches the text instead of writing to a view that is no
        // longer shown.
        statusText = null;
    }

    public void setStatus(String statusStr) {
        currentStatus = statusStr;

        if(statusText != null) {
            statusText.setText(statusStr);
        }
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public boolean isLowPriority() {
        return false;
    }

    @Override
    public boolean remainHidden() {
        return false;
    }

    /**
     * Because this is always false, updateState never drops this fragment, and the manager keeps
     * treating it as pending until it is removed.
     */
    @Override
    public boolean isDone() {
        return false;
    }
}
