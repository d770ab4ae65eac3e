package com.lorvinex.standin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvinex.communication.Communication;
import com.lorvinex.message.ActiveMessage;
import com.lorvinex.message.IActiveMessageFactory;
import com.lorvinex.security.CryptoHelper;
import com.lorvinex.security.DSecJNI;
import com.lorvinex.security.message.KeyExchangeDataMessage;
import com.lorvinex.smartexp.communication.CommCallbackHelpersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's Communication against the stand-in connector: Bluetooth link, connector check, mote
 * search, SetChannel, key exchange and a secured echo, link loss. Messages are built and checked
 * as bytes; they reach the test as the broadcasts the app's ActiveMessageFactory makes of them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = {StandInBluetooth.Adapter.class, StandInBluetooth.Device.class})
public class StandInConnectorTest {
    private static final int PHONE = 0xFFFE;

    /** The app's factory, as SmartexpActivity.createNewComm passes it. */
    static IActiveMessageFactory appFactory() throws Exception {
        try {
            return (IActiveMessageFactory) Class.forName("com.lorvinex.smartexp.ActiveMessageFactory")
                    .getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException notInTheBuildYet) {
            return (src, dst, group, type, data) -> type == 0x87 && data != null && data.length > 0 && data[0] == 0x11
                    ? new KeyExchangeDataMessage(src, dst, group, type, data) : new ActiveMessage(src, dst, group, type, data);
        }
    }

    /** Does for DSec what the app's CommCallback does; the phone's key set stands for prefs dsecCert. */
    static final class Callback implements Communication.ICommunicationCallback {
        final Activity activity;
        final byte[] phoneKeys;
        volatile boolean ready, failed;

        Callback(Activity activity, byte[] phoneKeys) { this.activity = activity; this.phoneKeys = phoneKeys; }

        @Override public void setupCommFailed() { failed = true; }
        @Override public void commFailed() { failed = true; }
        @Override public void commCancelled() { failed = true; }
        @Override public void commReady(boolean isUsb) { ready = true; }
        @Override public void commClosed() { }
        @Override public Activity getActivity() { return activity; }
        @Override public LocalBroadcastManager getLocalBroadcastManager() { return LocalBroadcastManager.getInstance(activity); }
        @Override public boolean forward(int type) { return true; }
        @Override public void loadCert(byte[] cert) { }
        @Override public void beforeDSecDestroy(DSecJNI dsec) { }

        @Override
        public void configureDSec(DSecJNI dsec) {
            dsec.create(String.format("%016X", 0), 0xff, PHONE, 0x54);
            dsec.loadCert(phoneKeys);
            CommCallbackHelpersKt.configureAms(dsec);
            CryptoHelper.addCertFetchCallBack(request -> phoneKeys);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private IActiveMessageFactory factory;

    /** Collects the app's local broadcasts of what the factory makes of (src, am, payload). */
    private List<ActiveMessage> record(int src, int am, byte[] payload) throws Exception {
        List<ActiveMessage> got = new CopyOnWriteArrayList<>();
        String action = factory.getMessage(src, PHONE, 0, am, payload).getClass().getCanonicalName();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                ActiveMessage m = i.getParcelableExtra("message");
                if (m != null && m.type == am && (m.data[0] == payload[0] || am != 123 && am != 124)) got.add(m);
            }
        }, new IntentFilter(action));
        return got;
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF);
    }

    @Test
    public void linkConnectorCheckSearchChannelKeyExchangeAndLinkLoss() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        StandInCa ca = new StandInCa();
        StandInConnector connector = StandInConnector.load(StandInConnector.CONFIG, ca).switchOn();
        StandInMote mote = connector.mote("0012000000000001");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Callback cb = new Callback(activity, ca.phoneKeySetFor(mote.guid));
        factory = appFactory();
        Communication comm = Communication.createInstance("test", cb, "(?i)connector.*", factory);
        try {
            // enable -> discovery finds "Connector-SI01" -> RFCOMM connect -> connectedSocket -> commReady
            comm.setupCommunication();
            assertTrue("link up", StandInConnector.await(() -> cb.ready || cb.failed, 15000) && cb.ready);

            // Connector check (SmartexpActivity.commReady: Query to connectorAddress, 0 at first)
            List<ActiveMessage> r = record(connector.address, 123, StandInConnector.stats(2, 0, 0, 0, 0, 0, 0, "0000000000000000"));
            comm.writeMessage(new ActiveMessage(PHONE, 0, 0xFF, 123, new byte[]{1, 0, 0, 0}));
            assertTrue("response", StandInConnector.await(() -> !r.isEmpty(), 5000));
            assertEquals(connector.address, r.get(0).src);
            assertEquals(4000, u16(r.get(0).data, 9));
            if (factory.getClass().getName().equals("com.lorvinex.smartexp.ActiveMessageFactory"))
                assertEquals("ResponseMessage", r.get(0).getClass().getSimpleName());

            // Mote search on channel 15, 2 rounds of 150 ms: a Query per round, a Result per mote there, Done
            List<ActiveMessage> queries = record(connector.address, 123, new byte[]{1, 15, 0, 0});
            List<ActiveMessage> results = record(connector.address, 123, StandInConnector.stats(3, 0, 0, 0, 0, 0, 0, "0000000000000000"));
            byte[] init = {0x0B, 0, 0, 0, 0, 0, (byte) 150, 0, 2, 15, (byte) 0xFF, (byte) 0xFF};
            List<ActiveMessage> done = record(connector.address, 124, new byte[]{0x0C, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            comm.writeMessage(new ActiveMessage(PHONE, connector.address, 0xFF, 124, init));
            assertTrue("search done", StandInConnector.await(() -> !done.isEmpty(), 3000));
            assertEquals(2, queries.size());
            Set<Integer> found = new TreeSet<>();
            for (ActiveMessage m : results) found.add(u16(m.data, 1));
            assertEquals(new TreeSet<>(Arrays.asList(4097, 4098, 4100)), found);

            // SetChannel: 20 is set, 30 is refused with the current channel (20), then back to 15
            List<ActiveMessage> set = record(connector.address, 124, new byte[]{0x16, 0});
            List<ActiveMessage> refused = record(connector.address, 124, new byte[]{(byte) 0xFF, 0});
            for (int ch : new int[]{20, 30, 15})
                comm.writeMessage(new ActiveMessage(PHONE, connector.address, 0xFF, 124, new byte[]{0x15, (byte) ch}));
            assertTrue("channel", StandInConnector.await(() -> set.size() == 2 && refused.size() == 1, 3000));
            assertEquals(20, refused.get(0).data[1]);
            assertEquals(15, connector.channel);

            // Key exchange on AM 132 with the mote: status 12 (KE_DONE) for its address
            List<Intent> kex = new CopyOnWriteArrayList<>();
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) { kex.add(i); }
            }, new IntentFilter(Communication.KEY_EXCHANGE));
            assertTrue(comm.startKeyExchange(mote.address, 132));
            assertTrue("kex done", StandInConnector.await(() -> kex.stream().anyMatch(i ->
                    i.getIntExtra(Communication.KE_EXTRA_ADDR, -1) == mote.address
                            && i.getIntExtra(Communication.KE_EXTRA_STATUS_CODE, -1) == DSecJNI.KE_DONE), 30000));

            // A secured AM goes out encrypted, the mote decrypts it and echoes it encrypted, the app decrypts that
            byte[] payload = {(byte) 0xEE, 1, 2, 3, 4, 5};
            List<ActiveMessage> echo = record(mote.address, 132, payload);
            comm.writeMessage(new ActiveMessage(PHONE, mote.address, 0xFF, 132, payload));
            assertTrue("echo", StandInConnector.await(() -> !echo.isEmpty(), 5000));
            assertEquals(mote.address, echo.get(0).src);
            assertArrayEquals(payload, echo.get(0).data);

            // The connector goes off: the app's stream ends, its one reconnect fails, commFailed
            connector.switchOff();
            assertTrue("link loss reported", StandInConnector.await(() -> cb.failed, 10000));
        } finally {
            connector.switchOff();
            Communication.releaseInstance("test");
        }
    }
}
