/*
 * Receives callbacks from the communication layer and passes link events on to whichever
 * SmartexpActivity SmartApp currently reports. It also sets up and tears down the DSecJNI
 * instance. configureDSec creates it and loads the stored DSEC cert. It then moves saved
 * certificates from the repository into DSec as stored MAC keys, clears them from the database,
 * and registers fetchCertificate with CryptoHelper. beforeDSecDestroy reads the MAC keys back into
 * the database and fails any key exchanges still referenced, so certificates carry over from one
 * DSec lifetime to the next. The dsec weak reference set in configureDSec is shared by loadCert
 * and the load callback.
 */
package com.lorvinex.smartexp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvinex.auth.data.Result;
import com.lorvinex.cert_upload.CertUploadConst;
import com.lorvinex.communication.Communication;
import com.lorvinex.feature.certFetching.CertFetchingRepository;
import com.lorvinex.security.CryptoHelper;
import com.lorvinex.security.DSecJNI;
import com.lorvinex.security.KeyExchangeStatusData;
import com.lorvinex.server.api.webui.v1.model.CertFetchResponse;
import com.lorvinex.smartexp.communication.CommCallbackHelpersKt;
import com.lorvinex.smartexp.db.LoadEntitiesCallback;
import com.lorvinex.smartexp.db.entity.CertificateEntity;
import com.lorvinex.util.AppPreferences;
import com.lorvinex.util.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;

import org.koin.java.KoinJavaComponent;

import timber.log.Timber;

public class CommCallback implements Communication.ICommunicationCallback {
    private final Context context;
    private final Activity activity;
    /**
     * Koin lazy injections: each dependency is resolved on its first getValue() call, not when
     * this object is constructed.
     */
    private final Lazy<AppPreferences> appPrefs = KoinJavaComponent.inject(AppPreferences.class);
    private final Lazy<AppData> appData = KoinJavaComponent.inject(AppData.class);
    private final Lazy<CertFetchingRepository> certFetchRepository = KoinJavaComponent.inject(CertFetchingRepository.class);
    /**
     * Set to the Base64 device certificate only after a successful fetch result; failed fetches
     * leave the previous value in place.
     */
    private String currentDeviceCert; // Current device certificate

    /**
     * Runs when loadCertificates in configureDSec delivers the rows. It reads this.dsec, so
     * configureDSec must assign that field before starting the load. If the DSecJNI has already
     * been collected, it returns early and the database rows are kept.
     */
    private final LoadEntitiesCallback<CertificateEntity> loadCertificatesCallback = range -> {
        DSecJNI dsec = this.dsec.get();
        if (dsec == null) {
            return;
        }

        if (range != null) {
            Timber.d("certificates loaded: %s", range.size());

            for (var cert : range) {
                // Each saved certificate goes back into DSec as a stored MAC key, the reverse of
                // what beforeDSecDestroy saves.
                dsec.addStoredMACKey(cert.getCertificateBytes());
            }
        }

        // The rows are deleted once they have been handed to DSec, even when range is null;
        // beforeDSecDestroy writes the current set back at teardown.
        appData.getValue().getRepository().deleteAllCertificates();
    };

    /**
     * Weak, so this callback does not keep the native object alive; only configureDSec assigns it,
     * from the result of configureAms.
     */
    private WeakReference<DSecJNI> dsec;

    public CommCallback(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /* Communication.ICommunicationCallback methods */

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(context);
    }

    /**
     * This and the other link callbacks below look up the activity from SmartApp at call time, not
     * the activity passed to the constructor, and do nothing when none is attached.
     */
    @Override
    public void setupCommFailed() {
        SmartexpActivity activity = SmartApp.instance().getActivity();

        if (activity != null) {
            activity.setupCommFailed();
        }
    }

    @Override
    public void commReady(boolean isUSB) {
        SmartexpActivity activity = SmartApp.instance().getActivity();

        if (activity != null) {
            activity.commReady(isUSB);
        }
    }

    @Override
    public void commFailed() {
        SmartexpActivity activity = SmartApp.instance().getActivity();

        if (activity != null) {
            activity.commFailed();
        }
    }

    @Override
    public void commClosed() {
        SmartexpActivity activity = SmartApp.instance().getActivity();

        if (activity != null) {
            activity.commClosed();
        }
    }

    @Override
    public void commCancelled() {
        SmartexpActivity activity = SmartApp.instance().getActivity();

        if (activity != null) {
            activity.commCancelled();
        }
    }

    @Override
    public void configureDSec(DSecJNI dsec) {
        Timber.d("configureDSec");

        dsec.create(String.format("%016X", 0), 0xff, appPrefs.getValue().getMyAddress(), 0x54);

        byte[] dsecCert = appPrefs.getValue().getDsecCert();
        // Both branches pass dsec through configureAms. They differ only in whether a stored cert
        // is loaded or a SECURITY_NODE_CERT_MISSING local broadcast is sent instead.
        if (dsecCert != null) {
            dsec.loadCert(dsecCert);
            this.dsec = CommCallbackHelpersKt.configureAms(dsec);
        } else {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("SECURITY_NODE_CERT_MISSING"));
            this.dsec = CommCallbackHelpersKt.configureAms(dsec);
        }

        AppData data = appData.getValue();
        // Must come after this.dsec is assigned above, because loadCertificatesCallback reads that
        // field.
        data.getRepository().loadCertificates(loadCertificatesCallback);

        // From here on CryptoHelper can call fetchCertificate, which blocks its calling thread on
        // a network request.
        CryptoHelper.addCertFetchCallBack(this::fetchCertificate);
    }

    @Override
    public void loadCert(byte[] bytes) {
        // Uses the DSecJNI kept by configureDSec, so configureDSec is expected to have run before
        // this.
        dsec.get().loadCert(bytes);
    }

    @Override
    public void beforeDSecDestroy(DSecJNI dsec) {
        Timber.d("beforeDSecDestroy");

        /* Collect the stored MAC keys */
        int i = 0;
        // Indices are probed from 0 upward until getStoredMACKey returns null. For example, keys
        // at 0 and 1 with null at 2 yield two entities.
        List<CertificateEntity> range = new ArrayList<>();
        byte[] certBytes = dsec.getStoredMACKey(i++);
        while (certBytes != null) {
            range.add(new CertificateEntity(certBytes));
            certBytes = dsec.getStoredMACKey(i++);
        }

        /* Save them in the database */
        AppData data = appData.getValue();
        // Replaces the whole table, so afterwards the database holds exactly the keys DSec had at
        // teardown.
        data.getRepository().deleteAndInsertAllCertificates(range);

        // Each key exchange still referenced is reported to the activity as KE_FAILED with a
        // timeout status, because the DSec it depends on is going away. Cleared weak references
        // are skipped. Nothing is reported unless the constructor's activity is a
        // SmartexpActivity.
        if (SmartApp.instance().keyExchanges != null) {
            for (i = 0; i < SmartApp.instance().keyExchanges.size(); ++i) {
                int ekeIndex = SmartApp.instance().keyExchanges.keyAt(i);
                WeakReference<KeyExchangeFragment> weakEKE = SmartApp.instance().keyExchanges.get(ekeIndex);
                KeyExchangeFragment eke = null;
                if (weakEKE != null) {
                    eke = weakEKE.get();
                }

                if (eke != null) {
                    if (activity instanceof SmartexpActivity) {
                        ((SmartexpActivity) activity).keyExchangeEnded(eke, ekeIndex,
                                DSecJNI.KE_FAILED, new KeyExchangeStatusData.KeyExchangeStatusDataTimeout());
                    }
                }
            }
        }
    }

    @Override
    public boolean forward(int type) {
        // With no activity attached, everything is forwarded. Otherwise forwarding happens only
        // while the cert upload fragment is inactive, or for type 134 (cert update) regardless.
        SmartexpActivity activity = SmartApp.instance().getActivity();

        if (activity == null) {
            return true;
        }

        return activity.certUploadFragmentNotActive() || type == CertUploadConst.AMID_CERT_UPDATE;
    }

    /**
     * Called through CryptoHelper with a device GUID and certificate. Returns the server's
     * certificate decoded from Base64. Every other outcome returns the stored DSEC cert, which may
     * be null: a blank certificate, an unexpected payload, an error result, interruption or any
     * exception.
     */
    private byte[] fetchCertificate(CryptoHelper.FetchCertRequest request) {
        Timber.d("Preparing to fetch comms cert for device: %s", request.guid());
        Timber.d("Device cert length: %d", request.cert().length);
        Timber.d("Device cert (hex): %s", Utility.toHexString(request.cert()));

        // Base64-encode the device certificate for the request
        var deviceCertBase64 = Base64.encodeToString(request.cert(), Base64.NO_WRAP);

        // Stored DSEC cert, returned as fallback
        var dsecCert = appPrefs.getValue().getDsecCert();

        try {
            // Make the API call to fetch the certificate
            Timber.d("Fetching comms cert from server for device: %s", request.guid());
            // runBlocking holds the calling thread until the suspend fetch finishes on the IO
            // dispatcher; the continuation is passed explicitly because the suspend function is
            // called from Java.
            Result result = BuildersKt.runBlocking(Dispatchers.getIO(), (scope, cont) -> certFetchRepository.getValue().fetchCertificateByDeviceCert(request.guid(), deviceCertBase64, cont));

            if (result instanceof Result.Success s) {
                currentDeviceCert = deviceCertBase64;
                var data = s.getData();

                if (data instanceof CertFetchResponse response) {
                    var cert = response.getCertificate();
                    // A blank string counts as missing. A non-blank but malformed one makes
                    // Base64.decode throw IllegalArgumentException, which the generic catch below
                    // turns into the dsecCert fallback.
                    if (cert.isBlank()) {
                        Timber.e("Certificate data is empty in response");
                        return dsecCert;
                    }

                    // Decode the base64 certificate
                    var decodedCert = Base64.decode(cert, Base64.NO_WRAP);
                    Timber.d("Fetched certificate length: %d", decodedCert.length);
                    Timber.d(Utility.toHexString(decodedCert));
                    // Return the decoded certificate
                    return decodedCert;

                } else {
                    Timber.e("Unexpected success payload type: %s", data.getClass().getName());
                    return dsecCert;
                }
            } else if (result instanceof Result.Error e) {
                Timber.e(e.getException(), "Failed to fetch certificate");
            }
            Timber.e("Unknown result type: %s", result != null ? result.getClass().getName() : "null");
            return dsecCert;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // Restore interrupted status
            Timber.e(e, "Interrupted while fetching certificate");
            return dsecCert;
        } catch (Exception e) {
            Timber.e(e, "Error while fetching certificate");
            return dsecCert;
        }
    }
}
