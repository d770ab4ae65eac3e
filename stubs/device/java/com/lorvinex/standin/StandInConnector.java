/*
 * Stand-in for the connector (the Bluetooth/USB bridge to the motes' radio; not app code), for
 * tests under Robolectric. While switched on it can be discovered under its Bluetooth name and
 * connected over RFCOMM/SPP (see StandInBluetooth, the shadows that carry the link). On the link
 * it reads the frames the app writes into its socket and writes its replies into the app's input
 * stream (Frames). It answers AM 123/124 itself:
 *   connector check: Query [01 ..] -> one Response [02 addr type ch rssi cert pow batt(mV) guid8 irssi 00 00]
 *   mote search: Initiate [0B ipow rpow period count ch addr] -> a Query [01 ch pow] per round,
 *     one Result [03 ...] per mote on that channel, then Done [0C ...] after count*period ms;
 *     Cancel [0D ..] -> Done at once. The radio moves to the search channel and stays there.
 *   SetChannel [15 ch] -> ChannelSet [16 ch] (ch 11..26) or Error [FF current ch]
 * and carries every other frame over the radio to the motes on its current channel (by dst, or
 * all of them for 0xFFFF); motes' frames come back the same way. Replies carry src = the
 * answering node and dst = the phone (the src of the phone's frames). on(am, handler) replaces or
 * adds a connector-level answer. Device work runs on one thread per link; cutting the link
 * (dropLink, switchOff) closes the app's input stream as a lost Bluetooth link would.
 * Its data come from stubs/device/standin.json (load) or the constructor; the motes' keys come
 * from the WebUI stand-in's data through StandInCa. load() also gives each mote the answers of the
 * features standin.json lists for it (claiming, conf params, trace, camera, firmware, alarms,
 * modem log, siren, reboot, clock, certificate change: the *Answers classes).
 */
package com.lorvinex.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class StandInConnector {
    public static final Path CONFIG = Path.of("stubs/device/standin.json");
    static final String TAG = "standin";
    /** Connectors switched on (in range), by Bluetooth address. */
    static final Map<String, StandInConnector> ON = new ConcurrentHashMap<>();

    /** A connector-level answer to one AM. */
    public interface Handler {
        void handle(int src, int dst, byte[] data);
    }

    public final String name, mac, guid;
    public final int address, type;
    public volatile int channel, batteryMv;
    public final List<StandInMote> motes;
    /** The phone's address, learnt from the src of its frames. */
    public volatile int phone = 0xFFFE;

    private final Map<Integer, Handler> handlers = new HashMap<>();
    private BluetoothDevice device;
    private volatile Link link;
    private final List<ScheduledFuture<?>> search = new ArrayList<>();
    private byte[] searchFields;
    /** The period (ms), rounds and source address of the last search the phone started. */
    public volatile int searchPeriod, searchRounds, searchSource;

    public StandInConnector(String name, String mac, int address, int type, String guid, int channel,
                            int batteryMv, Collection<StandInMote> motes) {
        this.name = name; this.mac = mac.toUpperCase(); this.address = address; this.type = type;
        this.guid = guid; this.channel = channel; this.batteryMv = batteryMv;
        this.motes = new ArrayList<>(motes);
        for (StandInMote m : this.motes) m.attach(this);
        on(123, this::am123);
        on(124, this::am124);
    }

    /** The connector and motes of stubs/device/standin.json, keys from the WebUI sample data. */
    public static StandInConnector load() throws IOException {
        return load(CONFIG, new StandInCa());
    }

    public static StandInConnector load(Path config, StandInCa ca) throws IOException {
        try {
            JSONObject j = new JSONObject(Files.readString(config)), c = j.getJSONObject("connector");
            List<StandInMote> motes = new ArrayList<>();
            JSONArray a = j.getJSONArray("motes");
            for (int i = 0; i < a.length(); i++) {
                JSONObject m = a.getJSONObject(i);
                String guid = m.getString("guid");
                motes.add(new StandInMote(m.getInt("address"), m.getInt("type"), guid, m.getInt("channel"),
                        m.getInt("battery_mv"), m.getInt("rssi"), m.getBoolean("claimed"), ca.deviceKeySet(guid)));
            }
            StandInConnector connector = new StandInConnector(c.getString("name"), c.getString("mac"), c.getInt("address"),
                    c.getInt("type"), c.getString("guid"), c.getInt("channel"), c.getInt("battery_mv"), motes);
            for (int i = 0; i < a.length(); i++) addFeatures(motes.get(i), a.getJSONObject(i).getJSONObject("features"), ca);
            return connector;
        } catch (org.json.JSONException e) {
            throw new IOException(config + ": " + e.getMessage(), e);
        }
    }

    /**
     * Gives a mote the answers of each feature it has in standin.json; those a test may read or
     * vary are kept in its state under the feature's name (a handler set later replaces one).
     */
    private static void addFeatures(StandInMote m, JSONObject f, StandInCa ca) throws IOException, org.json.JSONException {
        if (f.has("claim")) m.state.put("claim", ClaimAnswers.addTo(m));
        if (f.has("conf_params")) {
            ConfParamAnswers conf = new ConfParamAnswers();
            JSONArray rows = f.getJSONArray("conf_params");
            for (int i = 0; i < rows.length(); i++) {
                JSONArray r = rows.getJSONArray(i);
                if (r.length() == 6) conf.add(r.getLong(0), r.getInt(1), r.getLong(2), r.getLong(3), r.getLong(4), r.getLong(5));
                else conf.addBytes(r.getLong(0), r.getInt(1), r.getInt(1) == 2 ? StandInCa.unhex(r.getString(2))
                        : r.getString(2).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            }
            m.state.put("conf_params", conf.register(m));
        }
        if (f.has("trace"))
            m.state.put("trace", new TraceAnswers(f.getJSONObject("trace").getInt("rssi"), f.getJSONObject("trace").getInt("lqi")).register(m));
        if (f.has("image")) m.state.put("image", new ImageAnswers().register(m));
        for (String name : new String[]{"firmware", "camera_firmware"}) {
            JSONObject v = f.optJSONObject(name);
            if (v != null) m.state.put(name, new FirmwareAnswers(name.equals("firmware") ? 0x88 : 0x9F, v.getInt("type"), v.getInt("hw"),
                    v.getInt("major"), v.getInt("minor"), v.getLong("timestamp"), v.getLong("uidhash"), v.getInt("max_segment")).register(m));
        }
        if (f.has("alarm")) AlarmAnswers.register(m);
        if (f.has("modem_log"))
            ModemLogAnswers.register(m, f.getJSONObject("modem_log").getBoolean("connect_ok"), f.getJSONObject("modem_log").getBoolean("power_down_ok"));
        if (f.has("siren")) SirenAnswers.register(m);
        if (f.has("reboot")) m.state.put("reboot", RebootAnswers.addTo(m));
        if (f.has("rtc")) m.state.put("rtc", RtcAnswers.addTo(m));
        if (f.has("cert")) {
            JSONArray trusted = f.getJSONObject("cert").getJSONArray("trusted_roots");
            List<String> roots = new ArrayList<>();
            for (int i = 0; i < trusted.length(); i++) roots.add(trusted.getString(i));
            m.state.put("cert", CertAnswers.register(m, ca, f.getJSONObject("cert").getString("distributor_root"), roots));
        }
    }

    public StandInMote mote(int address) {
        for (StandInMote m : motes) if (m.address == address) return m;
        return null;
    }

    public StandInMote mote(String guid) {
        for (StandInMote m : motes) if (m.guid.equalsIgnoreCase(guid)) return m;
        return null;
    }

    /** Sets the connector's own answer to an AM it receives (AM 123/124 are preset). */
    public StandInConnector on(int am, Handler handler) {
        synchronized (handlers) { handlers.put(am, handler); }
        return this;
    }

    /** Powers the connector on: discoverable and connectable from now on. */
    public StandInConnector switchOn() {
        ON.put(mac, this);
        return this;
    }

    /** Powers it off: the link drops and it can't be found or connected any more. */
    public void switchOff() {
        ON.remove(mac);
        dropLink();
    }

    /** Cuts the current link (the app sees its input stream end); the connector stays on. */
    public void dropLink() {
        Link l = link;
        if (l != null) l.close();
    }

    public boolean linked() {
        Link l = link;
        return l != null && l.up;
    }

    /** Its Bluetooth device, named as the connector (one instance, so the name sticks). */
    public synchronized BluetoothDevice bluetoothDevice() {
        if (device == null) {
            device = ShadowBluetoothDevice.newInstance(mac);
            ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
        }
        return device;
    }

    /** Takes the app's new RFCOMM socket and serves it (one link at a time). */
    synchronized void serve(BluetoothSocket socket) {
        dropLink();
        link = new Link(socket);
    }

    /** Runs a task on the device thread (where handlers run), after delayMs. */
    public void schedule(long delayMs, Runnable task) {
        Link l = link;
        if (l != null) l.exec(() -> l.dev.schedule(task, delayMs, TimeUnit.MILLISECONDS));
    }

    public void post(Runnable task) {
        schedule(0, task);
    }

    /** Sends one frame to the phone from src (this connector or a mote), on the device thread. */
    public void send(int src, int dst, int am, byte[] payload) {
        byte[] frame = Frames.encode(src, dst, 0xFF, am, payload);
        Link l = link;
        if (l != null) l.exec(() -> {
            Log.d(TAG, String.format("to phone %04X->%04X am %d: ", src, dst, am) + Frames.hex(payload));
            l.write(frame);
        });
    }

    /** A mote's frame on the radio: it reaches the phone only if the connector is on its channel. */
    void radioOut(StandInMote m, int dst, int am, byte[] data) {
        if (m.channel == channel) send(m.address, dst, am, data);
    }

    private void fromPhone(Link l, Frames.Frame f) {
        Log.d(TAG, "from phone " + f);
        phone = f.src;
        if (f.seq >= 0) l.write(Frames.ack(f.seq));
        Handler own;
        synchronized (handlers) { own = mote(f.dst) == null ? handlers.get(f.type) : null; }
        if (own != null) {
            own.handle(f.src, f.dst, f.data);
            return;
        }
        for (StandInMote m : motes)
            if (m.channel == channel && (m.address == f.dst || f.dst == 0xFFFF)) m.receive(f.src, f.dst, f.type, f.data);
    }

    // ------------------------------------------------------------ AM 123 / 124

    private void am123(int src, int dst, byte[] d) {
        if (d.length > 0 && d[0] == 0x01)
            send(address, src, 123, stats(0x02, address, type, channel, 0, 1, batteryMv, guid));
    }

    private void am124(int src, int dst, byte[] d) {
        int head = d.length > 0 ? d[0] & 0xFF : -1;
        if (head == 0x0B && d.length == 12) startSearch(src, d);
        else if (head == 0x0D) endSearch(src);
        else if (head == 0x15 && d.length == 2) {
            int ch = d[1] & 0xFF;
            if (ch >= 11 && ch <= 26) channel = ch;
            send(address, src, 124, new byte[]{(byte) (channel == ch ? 0x16 : 0xFF), (byte) channel});
        }
    }

    private synchronized void startSearch(int src, byte[] d) {
        cancelSearch();
        int period = Frames.u16(d, 5), count = Math.max(1, Frames.u16(d, 7)), ch = d[9] & 0xFF;
        int target = Frames.u16(d, 10), power = Frames.u16(d, 3);
        searchFields = d.clone();
        searchPeriod = period;
        searchRounds = count;
        searchSource = src;
        channel = ch;
        Link l = link;
        for (int r = 0; r < count; r++)
            search.add(l.dev.schedule(() -> send(address, src, 123, new byte[]{1, (byte) ch, (byte) (power >> 8), (byte) power}),
                    20L + (long) r * period, TimeUnit.MILLISECONDS));
        int i = 0;
        for (StandInMote m : motes) {
            if (m.channel != ch || (target != 0xFFFF && target != m.address)) continue;
            byte[] result = stats(0x03, m.address, m.type, m.channel, m.rssi, 1 | (m.claimed ? 2 : 0), m.batteryMv, m.guid);
            search.add(l.dev.schedule(() -> send(address, src, 123, result),
                    60L + 25L * i++, TimeUnit.MILLISECONDS));
        }
        search.add(l.dev.schedule(() -> endSearch(src), 20L + (long) count * period, TimeUnit.MILLISECONDS));
    }

    /** Ends a search (or answers a Cancel with none running): Done, the radio left on its channel. */
    private synchronized void endSearch(int dst) {
        byte[] done = searchFields != null ? searchFields.clone() : new byte[12];
        done[0] = 0x0C;
        cancelSearch();
        send(address, dst, 124, done);
    }

    private synchronized void cancelSearch() {
        for (ScheduledFuture<?> f : search) f.cancel(false);
        search.clear();
        searchFields = null;
    }

    /** Response (0x02) / Result (0x03): the 22-byte search statistics record. */
    static byte[] stats(int head, int addr, int type, int ch, int rssi, int cert, int batteryMv, String guid) {
        byte[] b = new byte[22], g = StandInCa.unhex(guid);
        b[0] = (byte) head;
        b[1] = (byte) (addr >> 8); b[2] = (byte) addr;
        b[3] = (byte) (type >> 8); b[4] = (byte) type;
        b[5] = (byte) ch; b[6] = (byte) rssi; b[7] = (byte) cert; b[8] = 0;
        b[9] = (byte) (batteryMv >> 8); b[10] = (byte) batteryMv;
        System.arraycopy(g, 0, b, 11, 8);
        b[19] = (byte) rssi;
        return b;
    }

    // ------------------------------------------------------------ the link

    /** One RFCOMM link: a reader thread on the app's output, a device thread for all work. */
    final class Link {
        final PipedInputStream fromApp;
        final PipedOutputStream toApp;
        final ScheduledExecutorService dev;
        volatile boolean up = true;

        Link(BluetoothSocket socket) {
            ShadowBluetoothSocket s = Shadow.extract(socket);
            fromApp = s.getOutputStreamSink();
            toApp = s.getInputStreamFeeder();
            dev = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "standin-" + name);
                t.setDaemon(true);
                return t;
            });
            dev.scheduleAtFixedRate(() -> { for (StandInMote m : motes) m.tick(); }, 500, 500, TimeUnit.MILLISECONDS);
            Thread rx = new Thread(this::readLoop, "standin-rx-" + name);
            rx.setDaemon(true);
            rx.start();
        }

        private void readLoop() {
            Frames.Decoder dec = new Frames.Decoder();
            try {
                for (int b; up && (b = fromApp.read()) >= 0; ) {
                    Frames.Frame f = dec.feed(b);
                    if (f != null) exec(() -> { try { fromPhone(this, f); } catch (RuntimeException e) { Log.e(TAG, "handler", e); } });
                }
            } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
                Log.d(TAG, "link read ended: " + e);
            }
            close();
        }

        void exec(Runnable task) {
            try {
                if (up) dev.execute(task);
            } catch (java.util.concurrent.RejectedExecutionException e) {
                Log.d(TAG, "link closed, task dropped");
            }
        }

        /** On the device thread only: the pipe checks that its writer thread stays alive. */
        void write(byte[] bytes) {
            if (!up) return;
            try {
                toApp.write(bytes);
                toApp.flush();
            } catch (IOException e) {
                Log.d(TAG, "link write failed: " + e);
                close();
            }
        }

        void close() {
            if (!up) return;
            up = false;
            Log.d(TAG, name + ": link down");
            dev.execute(() -> {
                try { toApp.close(); } catch (IOException ignored) { }
                dev.shutdown();
            });
        }
    }

    // ------------------------------------------------------------ for tests

    /**
     * Runs the main looper in step with real time (Robolectric's PAUSED mode delivers the app's
     * local broadcasts there and moves the clock its handler threads wait on) until cond holds.
     */
    public static boolean await(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        }
        return true;
    }
}
