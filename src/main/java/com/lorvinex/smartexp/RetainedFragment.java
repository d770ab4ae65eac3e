/*
 * Ties the shared Communication instance to a retained fragment: onCreate obtains it under this
 * class's canonical name, and onDestroy releases it under the same name and then resets all
 * application data through apocalypse.
 */
package com.lorvinex.smartexp;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lorvinex.communication.Communication;

import timber.log.Timber;

/**
 * This Fragment holds the communication instance and retains itself across
 * configuration changes.
 */

public class RetainedFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.d("onCreate (" + hashCode() + ")");

        // retain this fragment
        setRetainInstance(true);

        Communication.getInstance(this.getClass().getCanonicalName());
    }


    @Override
    public void onDestroy() {
        Timber.d("onDestroy (" + hashCode() + ")");

        Communication.releaseInstance(this.getClass().getCanonicalName());

        SmartApp.instance().apocalypse();
        super.onDestroy();
    }
}
