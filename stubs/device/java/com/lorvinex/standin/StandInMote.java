/*
 * Stand-in for one mote (a wireless sensor device; not app code), reached through a
 * StandInConnector on its radio channel. Its security runs on the same DSec code the app ships
 * (DSecModuleJava, here as the key-exchange responder) loaded with the mote's own key set from
 * the test CA, so the key exchange on AM 0x87 and the AES-CCM records of secured AMs are real.
 * What it answers per AM comes from handlers: on(am, handler), set by StandInConnector.load() for
 * the features standin.json lists for the mote; a test may set another on top. A secured AM
 * without a handler is echoed back (encrypted); a plain AM without a handler gets no answer.
 * Handlers run on the connector's device thread, one message at a time.
 * Limits: it never starts a key exchange itself (DSec would, on a secured message it has no key
 * for; such a message is dropped instead), and it holds only its caId 0x0D key set unless a
 * handler loads another (loadKeySet, secure; e.g. CertAnswers, for AM 134 under caId 0x01).
 */
package com.lorvinex.standin;

import android.util.Log;

import com.lorvinex.security.AmConfig;
import com.lorvinex.security.DSecJNI;
import com.lorvinex.security.DSecModuleJava;
import com.lorvinex.security.MoteKeyExchange;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInMote {
    /** The AMs a mote's firmware secures with its caId 0x0D key, and their payload limit. */
    static final int[] SECURED_AMS = {128, 129, 132, 136, 137, 139, 141, 144, 157, 159, 163, 164, 170};
    static final int MAX_PAYLOAD = 84;

    /** What a mote does with one message; data is already decrypted. */
    public interface Handler {
        void handle(StandInMote mote, int src, int am, byte[] data);
    }

    public final int address, type;
    public final String guid;
    public volatile int channel, batteryMv, rssi;
    public volatile boolean claimed;
    /** Feature state a handler may keep (e.g. settings a later request reads back); the answers load() gave it, by feature name. */
    public final Map<String, Object> state = new HashMap<>();
    /** Key exchanges the mote's DSec ended failed (it then sends the peer KEY_EXCHANGE_FAILED). */
    public final AtomicInteger kexFailed = new AtomicInteger();
    /** How long the mote takes to take in a key exchange message (AM 0x87), as its radio and DSec do; 0: at once. */
    public volatile long kexDelayMs;

    private final Map<Integer, Handler> handlers = new HashMap<>();
    private final byte[] keySet;
    private StandInConnector connector;
    private DSecModuleJava dsec;

    public StandInMote(int address, int type, String guid, int channel, int batteryMv, int rssi,
                       boolean claimed, byte[] keySet) {
        this.address = address; this.type = type; this.guid = guid.toUpperCase(); this.channel = channel;
        this.batteryMv = batteryMv; this.rssi = rssi; this.claimed = claimed; this.keySet = keySet;
    }

    /** Sets what the mote answers on an AM; replaces the default (echo for secured AMs). */
    public StandInMote on(int am, Handler handler) {
        synchronized (handlers) { handlers.put(am, handler); }
        return this;
    }

    /** The handler set for an AM, or null. */
    public Handler handler(int am) {
        synchronized (handlers) { return handlers.get(am); }
    }

    public StandInConnector connector() {
        return connector;
    }

    /** Sends a message to dst (on the device thread); DSec encrypts it when the AM is secured (no key: dropped). */
    public void send(int dst, int am, byte[] payload) {
        connector.post(() -> dsec.outgoing(address, dst, am, payload));
    }

    /** Whether this mote holds a session key with the peer for the AM (true for plain AMs). */
    public boolean hasKey(int peer, int am) {
        return dsec.ready(peer, am);
    }

    /** The mote boots again (e.g. into new firmware): its DSec starts afresh, without session keys. */
    public void restart() {
        attach(connector);
    }

    void attach(StandInConnector c) {
        connector = c;
        dsec = new Module(new DSecJNI.DSecCallback() {
            @Override public void keyExchangeStatus(DSecJNI.KeyExchangeStatus s) {
                Log.d("standin", "mote " + Integer.toHexString(address) + " kex " + s.statusCode());
                if (s.statusCode() == MoteKeyExchange.KeyExchangeState.KE_FAILED) kexFailed.incrementAndGet();
            }
            @Override public void outToUser(int src, int dst, int am, byte[] data) {
                deliver(src, am, data);
            }
            @Override public void outToWorld(int src, int dst, int am, byte[] data) {
                connector.radioOut(StandInMote.this, dst, am, data);
            }
        });
        dsec.create(0, address, MAX_PAYLOAD);
        for (int am : SECURED_AMS)
            dsec.configureAm(new AmConfig(am, AmConfig.SecurityMode.DSEC_AUTHCRYPT, (byte) 0x0D, MAX_PAYLOAD));
        dsec.loadCert(keySet);
    }

    /** Loads a key set into the mote's DSec (one per caId; a later one with the same caId replaces it). */
    public void loadKeySet(byte[] keySet) {
        onDevice(() -> dsec.loadCert(keySet));
    }

    /** Secures an AM under a caId, as the firmware configures it. */
    public void secure(int am, int caId) {
        onDevice(() -> dsec.configureAm(new AmConfig(am, AmConfig.SecurityMode.DSEC_AUTHCRYPT, (byte) caId, MAX_PAYLOAD)));
    }

    /** Runs a task on the device thread; before any link (as load() sets the mote up) at once. */
    private void onDevice(Runnable task) {
        if (connector.linked()) connector.post(task);
        else task.run();
    }

    /** A frame the radio brought to this mote. */
    void receive(int src, int dst, int am, byte[] data) {
        if (am == 0x87 && kexDelayMs > 0) connector.schedule(kexDelayMs, () -> dsec.incoming(src, dst, am, data));
        else dsec.incoming(src, dst, am, data);
    }

    void tick() {
        dsec.tick();
    }

    private void deliver(int src, int am, byte[] data) {
        Handler h;
        synchronized (handlers) { h = handlers.get(am); }
        if (h != null) h.handle(this, src, am, data);
        else if (isSecured(am)) send(src, am, data); // the default: echo it
    }

    static boolean isSecured(int am) {
        for (int a : SECURED_AMS) if (a == am) return true;
        return false;
    }

    /** DSec as the mote runs it: a responder only. */
    private static final class Module extends DSecModuleJava {
        Module(DSecJNI.DSecCallback cb) { super(cb); }

        @Override
        public int startKeyExchange(int addr, int am) {
            Log.w("standin", "mote has no key for " + Integer.toHexString(addr) + " am " + am + "; message dropped");
            return -1;
        }
    }
}
