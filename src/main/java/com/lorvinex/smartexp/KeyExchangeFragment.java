/*
 * Shows the progress of a key exchange as a status line and a percentage bar, driven by status
 * callbacks through keyExchangeStatus. The instance is retained across configuration changes, so
 * the latest message and progress live in fields that onCreateView reapplies whenever it rebuilds
 * the views. Meanwhile onDetach drops the view references, so callbacks arriving in between only
 * update those fields. A done or failed status code marks the exchange ended, which the
 * status-fragment accessors report, and passes the outcome to the hosting activity.
 */
package com.lorvinex.smartexp;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorvinex.security.DSecJNI;
import com.lorvinex.security.KeyExchangeStatusData;

import timber.log.Timber;

public class KeyExchangeFragment extends Fragment implements IStatusFragment {

    public View  view;
    public Handler handler;

    private TextView processStatus;
    /**
     * Cached text so a recreated view can show the latest status; null until the first callback.
     */
    private String lastProcessStatus;
    private ProgressBar progressBar;
    private boolean ended = false;
    /**
     * Reapplied to the bar in onCreateView; set to 100 on either terminal status.
     */
    private Integer progress = 0;

    /**
     * Filled from the first status callback only and never overwritten afterwards.
     */
    public Integer addr,caId;


    public KeyExchangeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.e("kexFrag created");

        Timber.d("onCreate (" + hashCode() + ")");

        setRetainInstance(true);

        handler = new Handler();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Timber.d("onCreateView (" + hashCode() + ")");

        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.process_indefinite, container, false);

        processStatus =  view.findViewById(R.id.process_indefinite_status);
        processStatus.setText(lastProcessStatus);

        progressBar = view.findViewById(R.id.process_indefinite_progress_linear);
        // Determinate with a maximum of 100 so a percentage value maps directly onto the bar; it
        // starts hidden.
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);

        progressBar.setMax(100);

        progressBar.setProgress(progress);

        container.recomputeViewAttributes(view);

        return view;
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy (" + hashCode() + ")");

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Timber.d("onDetach (" + hashCode() + ")");

        view = null;
        processStatus = null;
        progressBar = null;

        super.onDetach();
    }


    /**
     * status events from callback
     */
    void keyExchangeStatus(int addr, int caId, int eid,
                           int statusType, int statusCode,
                           KeyExchangeStatusData statusData) {

        // Only the first callback's address and id are stored; the rest of the method uses the
        // parameters, which shadow these fields.
        if (this.addr == null) this.addr = addr;
        if (this.caId == null) this.caId = caId;

        String sc = SmartApp.instance().getActivity().getString(SecurityConst.statusCodeStringRes(statusCode));

        // statusData must be non-null because describe() is called here; addresses are logged in
        // hex, so an addr of 6699 appears as 1a2b.
        Timber.d("addr: " + Integer.toHexString(addr) +
                " caId: " + Integer.toHexString(caId) +
                " eid: " + eid +
                " statusType: " + statusType +
                " statusCode: " + sc +
                " statusData: " + statusData.describe());
        switch (statusCode) {

            case DSecJNI.KE_DONE: // key exchange done
                ended = true;
                lastProcessStatus = String.format(
                        SmartApp.instance().getActivity().getString(R.string.key_exchange_msg_done),
                        addr);

                progress = 100;
                break;
            case DSecJNI.KE_FAILED: // key exchange failed
                ended = true;
                int errMsg;
                // Each known failure type picks its own message resource; any other type falls
                // back to the generic failure text, and every message is formatted with the
                // address.
                switch (statusData.getType()) {
                    case CERT_DOES_NOT_MATCH:
                        errMsg = R.string.key_exchange_cert_mismatch;
                        break;
                    case COULD_NOT_FETCH_CERT:
                        errMsg = R.string.key_exchange_msg_failed_fetch_cert;
                        break;
                    case REMOTE_REJECTED:
                        errMsg = R.string.key_exchange_msg_failed_remote_rejected;
                        break;
                    case TIMEOUT:
                        errMsg = R.string.key_exchange_msg_failed_timeout;
                        break;
                    default:
                        errMsg = R.string.key_exchange_msg_failed;
                }

                lastProcessStatus = String.format(
                        SmartApp.instance().getActivity().getString(errMsg),
                        addr);

                progress = 100;
                break;
            default:
                // Any non-terminal code clears ended; progress changes only when the data is the
                // in-progress variant, otherwise the bar keeps its previous value.
                ended = false;
                lastProcessStatus = String.format(
                        SmartApp.instance().getActivity().getString(R.string.key_exchange_msg_processing),
                        addr);
                if (statusData instanceof KeyExchangeStatusData.KeyExchangeStatusDataInProgress) {
                    progress = ((KeyExchangeStatusData.KeyExchangeStatusDataInProgress) statusData).percentage();
                }

                break;
        }

        if (processStatus != null) {
            processStatus.setText(lastProcessStatus);
        }

        if (progressBar != null && progress != null) {
            progressBar.setProgress(progress);
        }

        // The activity is told only on terminal codes, and only while the fragment is attached to
        // one.
        if (statusCode == DSecJNI.KE_DONE || statusCode == DSecJNI.KE_FAILED) {
            Timber.e("kex done");

            SmartexpActivity smartexpActivity = (SmartexpActivity) getActivity();
            if (smartexpActivity != null) {
                smartexpActivity.keyExchangeEnded(this, addr, statusCode, statusData);
            }
        }
    }

    /**
     * Both return ended, so the fragment stays hidden and counts as done once a terminal status
     * has arrived.
     */
    @Override
    public boolean remainHidden() {
        return ended;
    }

    @Override
    public boolean isDone() {
        return ended;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public boolean isLowPriority() {
        return false;
    }
}
