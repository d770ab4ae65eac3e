/*
 * Asks the user whether to trust the certificates in the static certsInQuestion keystore for the
 * configured sync server, and lists them in the dialog. Yes stores that keystore in the
 * preferences and restarts the full sync through SmartApp's synchroFragment. Both buttons clear
 * the static field, so it must be set again before the dialog is shown next.
 */
package com.lorvinex.server;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.util.AppPreferences;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

import timber.log.Timber;

public class TrustServerCertDialogFragment extends DialogFragment {

    /**
     * Static handoff read by onCreateDialog; it must be non-null before the dialog is created.
     */
    public static KeyStore certsInQuestion;
    protected View view;

    private Lazy<AppPreferences> appPrefs = KoinJavaComponent.inject(AppPreferences.class);

    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();

        LayoutInflater inflater = activity.getLayoutInflater();
        view = inflater.inflate(R.layout.list_view_dialog, null, false);

        ListView listView = view.findViewById(android.R.id.list);

        List<X509Certificate> certs = new ArrayList<>();
        try {
            // A KeyStoreException stops collecting, and the list shows only the certificates
            // gathered up to that point.
            Enumeration<String> enumeration = certsInQuestion.aliases();
            while (enumeration.hasMoreElements()) {
                String alias = enumeration.nextElement();
                X509Certificate cert = (X509Certificate) certsInQuestion.getCertificate(alias);
                certs.add(cert);
            }
        } catch (KeyStoreException e) {
            Timber.e(e);
        }
        CertAdapter certAdapter = new CertAdapter(certs);
        listView.setAdapter(certAdapter);

        String server;
        try {
            String syncServer = appPrefs.getValue().getSyncServer();
            URI serverURI = new URI(syncServer);
            // A value without a scheme, such as a bare host name, parses with a null host, so the
            // raw preference string is shown instead. A parse error leaves an empty name in the
            // title.
            server = serverURI.getHost();
            if (server == null) {
                server = syncServer;
            }
        } catch (URISyntaxException e) {
            Timber.e(e);
            server = "";
        }
        String title = String.format(getString(R.string.trust_server_cert_dialog_title), server);

        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    Timber.d("trusted server certificate");
                    // Stores the keystore before clearing the static field, then forceUpdate
                    // reruns the whole load-and-commit chain.
                    appPrefs.getValue().setServerCertKeystore(certsInQuestion);
                    certsInQuestion = null;
                    if (SmartApp.instance().synchroFragment != null) {
                        SmartApp.instance().synchroFragment.forceUpdate();
                    } else {
                        Timber.e("no synchroFragment!!!");
                    }
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                    Timber.d("didn't trust server certificate");
                    certsInQuestion = null;
                })
                .setView(view)
                .create();
    }
}
