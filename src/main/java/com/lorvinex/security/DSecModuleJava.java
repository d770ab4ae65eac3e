/*
 * Routes incoming and outgoing messages through per-peer, per-CA secured connections, and runs key
 * exchanges to create those connections when they are missing. The routing entry points are
 * incoming and outgoing. They look up the security configuration for the message's AM in
 * securityModeMap and the connection in connectionMap, then hand plain or processed bytes to the
 * callback. Key-exchange traffic on AM 0x87 feeds a per-peer MoteKeyExchange in keyExchangeMap.
 * Finished exchanges are moved into connectionMap either right after a received message or on the
 * next tick, so tick must be called regularly for timeouts and retries to progress. Certificates
 * and AM configurations must be loaded before secured traffic can work.
 */
package com.lorvinex.security;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DSecModuleJava {

    private static final String TAG = "DSecModuleJava";

    private final DSecJNI.DSecCallback callback;
    /**
     * Maps an AM number to its security configuration; a later configureAm for the same AM
     * replaces the earlier entry.
     */
    private final Map<Integer, AmConfig> securityModeMap = new HashMap<>();
    /**
     * Keyed by the CA id taken from each loaded certificate, so loading a second certificate with
     * the same CA id replaces the first.
     */
    private final Map<Byte, NodeKeySet> certificateMap = new HashMap<>();
    /**
     * Two-level index from peer address to CA id to connection; discardKey removes an inner map
     * once it becomes empty, so an address key exists only while it holds at least one connection.
     */
    private final Map<Integer, Map<Byte, DSecConnection>> connectionMap = new HashMap<>();
    /**
     * At most one exchange per peer address; it is a concurrent map because tick removes entries
     * through its iterator while other calls may add them.
     */
    private final Map<Integer, MoteKeyExchange> keyExchangeMap = new ConcurrentHashMap<>();

    private int address;
    private int maxPayloadLength;
    /**
     * Byte counter that wraps from 127 to -128 after 256 started exchanges.
     */
    private byte exchangeIdTracker = 0;

    public DSecModuleJava(DSecJNI.DSecCallback callback) {
        this.callback = callback;
    }

    /**
     * Sets the local address and the default payload limit; baseMote is only logged.
     */
    public void create(int baseMote, int addr, int maxPL) {
        this.address = addr;
        this.maxPayloadLength = maxPL;
        Log.d(TAG, String.format("Created DSec module: addr=%04X group=%d maxPayload=%d",
                addr, baseMote, maxPL));
    }

    /**
     * Drops every connection, exchange, certificate and AM configuration, but address and
     * maxPayloadLength keep their values.
     */
    public void destroy() {
        connectionMap.clear();
        keyExchangeMap.clear();
        certificateMap.clear();
        securityModeMap.clear();
    }

    public void configureAm(AmConfig config) {
        securityModeMap.put(config.am, config);
        Log.d(TAG, String.format("Configured AM %02X: mode=%d caId=%02X maxPayload=%d",
                config.am, config.mode.getMode(), config.caId, maxPayloadLength));
    }

    /**
     * A parse failure is logged and swallowed, so the caller never learns that no certificate was
     * stored.
     */
    public void loadCert(byte[] certData) {
        try {
            NodeKeySet ks = NodeKeySet.fromBytes(certData);
            certificateMap.put(ks.getCaId(), ks);
            Log.d(TAG, String.format("Loaded certificate caId=%02X", ks.getCaId()));
        } catch (Exception e) {
            Log.e(TAG, "Failed to load certificate", e);
        }
    }

    /**
     * Restores a connection previously produced by getStoredMACKey; it replaces any connection
     * with the same address and CA id.
     */
    public void addStoredMACKey(byte[] serializedData) {
        try {
            DSecConnection conn = DSecConnection.deserialize(serializedData);
            putConnection(conn);
            Log.d(TAG, String.format("Restored connection addr=%04X caId=%02X",
                    conn.addr(), conn.caId()));
        } catch (Exception e) {
            Log.e(TAG, "Failed to deserialize connection", e);
        }
    }

    /**
     * The index counts connections in the maps' iteration order, flattened across all addresses,
     * so index 0 is whichever connection the iteration yields first; any index below 0 or not
     * below the total returns null.
     */
    public byte[] getStoredMACKey(int storedKeyNo) {
        // Collect all connections and serialize the one at the given index
        List<DSecConnection> allConns = new ArrayList<>();
        for (Map<Byte, DSecConnection> addrMap : connectionMap.values()) {
            allConns.addAll(addrMap.values());
        }
        if (storedKeyNo < 0 || storedKeyNo >= allConns.size()) return null;
        return allConns.get(storedKeyNo).serialize();
    }

    /**
     * Returns 0 when the message was delivered or ignored, and -1 when it could not be delivered
     * because no key exists or processing failed.
     */
    public int incoming(int src, int dst, int am, byte[] msg) {
        // Check if message is for this module
        // Local address OR broadcast (0xFFFF)
        if (dst != address && dst != 0xFFFF) {
            // Not addressed to us - pass through
            callback.outToUser(src, dst, am, msg);
            return 0;
        }

        // Handle KE messages (AM 0x87)
        if (am == 0x87) {
            return handleKeyExchangeMessage(src, dst, am, msg);
        }

        // Get security config for this AM
        AmConfig config = securityModeMap.get(am);
        if (config == null || config.mode == AmConfig.SecurityMode.DSEC_NONE) {
            // No security - pass through
            callback.outToUser(src, dst, am, msg);
            return 0;
        }

        // Check if we have a key for this device
        DSecConnection conn = getConnection(src, config.caId);
        // The message is dropped, not queued; the peer must resend once the exchange finishes.
        if (conn == null) {
            // No key - start exchange
            Log.d(TAG, String.format("No key for %04X caId=%02X, starting exchange", src, config.caId));
            // If an exchange with this peer is already running, startKeyExchange returns early
            // without creating another, so repeated unkeyed messages do not stack exchanges.
            startKeyExchange(src, am);
            return -1;
        }

        // Try to process the message
        byte[] decrypted = conn.processIncoming(msg, dst, src, am);
        if (decrypted != null) {
            // Success - pass to user
            Log.d(TAG, String.format("Decrypted message from %04X am=%02X len=%d, calling outToUser",
                    src, am, decrypted.length));
            callback.outToUser(src, dst, am, decrypted);
            // Restart exchange when the connection is older than a minute and has a lot of packet failures
            if (conn.errors() > 5 && System.currentTimeMillis() - conn.creationTime() > 60000) {
                Log.w(TAG, String.format("Too many errors for %04X caId=%02X, restarting exchange",
                        src, config.caId));
                startKeyExchange(src, am);
            }
            return 0;
        } else {
            // Authentication failed
            Log.w(TAG, String.format("Authentication failed for %04X caId=%02X", src, config.caId));
            return -1;
        }
    }

    /**
     * Mirrors incoming for the sending side: unsecured AMs go straight out, and a missing key
     * starts an exchange and returns -1 without sending.
     */
    public int outgoing(int src, int dst, int am, byte[] msg) {
        AmConfig config = securityModeMap.get(am);
        if (config == null || config.mode == AmConfig.SecurityMode.DSEC_NONE) {
            // No security
            callback.outToWorld(src, dst, am, msg);
            return 0;
        }

        // Get connection for dst
        DSecConnection conn = getConnection(dst, config.caId);
        if (conn == null) {
            // No key - start exchange
            Log.d(TAG, String.format("No key for %04X caId=%02X, starting exchange", dst, config.caId));
            startKeyExchange(dst, am);
            return -1;
        }

        // Process outgoing
        byte[] encrypted = conn.processOutgoing(msg, dst, src, am);
        if (encrypted != null) {
            callback.outToWorld(src, dst, am, encrypted);
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Byte 0 of a key-exchange message is its type, and type 1 marks an initiation; an empty
     * message is rejected with -1.
     */
    private int handleKeyExchangeMessage(int src, int dst, int am, byte[] msg) {
        if (msg.length == 0) return -1;
        int msgType = msg[0] & 0xFF;
        boolean initiation = msgType == 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Log.d(TAG, "Received key exchange message from %04X am=%02X msgType=%d".formatted(
                    src, am, msgType));
        }

        // Only handle KE if we have one ongoing with the peer or if it is an initiation
        if (!keyExchangeMap.containsKey(src) && !initiation) {
            Log.d(TAG, String.format("No existing key exchange for %04X, skipping message", src));
            return 0;
        }

        // A new initiation from the peer replaces any existing connection for that caId
        if (initiation && msg.length >= 3) {
            byte caId = msg[2];
            if (getConnection(src, caId) != null) {
                Log.w(TAG, String.format("Device %04X initiated a new exchange (caId=%02X) - discarding stale connection", src, caId));
                discardKey(src, caId);
            }
        }

        // A new initiation from an unknown peer creates a responder-side exchange here, without an
        // exchange id, unlike doKeyExchange.
        MoteKeyExchange ke = keyExchangeMap.computeIfAbsent(src,
                k -> new MoteKeyExchange(callback, certificateMap, address));

        ke.receive(src, dst, am, msg);

        MoteKeyExchange.KeyExchangeState state = ke.getState();
        // A finished exchange is harvested immediately so its connection is usable by the next
        // message, and its map entry is removed so a later exchange with the same peer can start.
        if (state == MoteKeyExchange.KeyExchangeState.KE_DONE) {
            DSecConnection conn = ke.getCompletedConnection();
            if (conn != null) {
                putConnection(conn);
                Log.i(TAG, String.format("Key exchange complete for %04X caId=%02X",
                        src, conn.caId()));
            }
            keyExchangeMap.remove(src);
        } else if (state == MoteKeyExchange.KeyExchangeState.KE_FAILED) {
            Log.w(TAG, String.format("Key exchange failed for %04X", src));
            keyExchangeMap.remove(src);
        }

        return 0;
    }

    public int startKeyExchange(int addr, int am) {
        AmConfig config = securityModeMap.get(am);
        if (config == null) {
            Log.e(TAG, String.format("No AM config for %02X", am));
            return -1;
        }

        return doKeyExchange(config.caId, addr);
    }

    /**
     * Returns -2 when an exchange with the same CA id is already running for this address and -3
     * when one with a different CA id is running, because the map allows only one exchange per
     * address.
     */
    private int doKeyExchange(byte caId, int addr) {
        // Check if key exchange already in progress
        MoteKeyExchange ke = keyExchangeMap.get(addr);
        if (ke != null) {
            if (ke.getCaId() == caId) {
                return -2;
            } else {
                return -3;
            }
        }

        ke = new MoteKeyExchange(callback, certificateMap, address);
        // The id is assigned before doKeyExchange runs, so the exchange already carries it when it
        // begins.
        ke.exchangeId = exchangeIdTracker++;
        ke.doKeyExchange(caId, addr);
        keyExchangeMap.put(addr, ke);

        Log.d(TAG, String.format("Started key exchange with %04X caId=%02X eid=%d",
                addr, caId, ke.exchangeId));
        return 0;
    }

    /**
     * Reports true for unsecured or unconfigured AMs, and otherwise only when a connection for the
     * AM's CA id already exists.
     */
    public boolean ready(int addr, int am) {
        AmConfig config = securityModeMap.get(am);
        if (config == null || config.mode == AmConfig.SecurityMode.DSEC_NONE) {
            return true; // No security, always ready
        }
        // Check if we have a connection with this device
        DSecConnection conn = getConnection(addr, config.caId);
        return conn != null;
    }

    /**
     * True only when the peer's running exchange uses the same CA id as this AM and is in a state
     * other than idle, failed or done.
     */
    public boolean exchangeInProgress(int addr, int am) {
        MoteKeyExchange ke = keyExchangeMap.get(addr);
        if (ke == null) {
            return false;
        }
        AmConfig config = securityModeMap.get(am);
        if (config == null || ke.getCaId() != config.caId) {
            return false;
        }
        MoteKeyExchange.KeyExchangeState state = ke.getState();
        return state != MoteKeyExchange.KeyExchangeState.KE_IDLE
                && state != MoteKeyExchange.KeyExchangeState.KE_FAILED
                && state != MoteKeyExchange.KeyExchangeState.KE_DONE;
    }

    /**
     * True while any exchange entry exists, including finished ones that have not yet been
     * harvested by receive handling or tick.
     */
    public boolean busy() {
        return !keyExchangeMap.isEmpty();
    }

    /**
     * Returns 0 when a connection was removed and -1 when the address or CA id had none.
     */
    public int discardKey(int addr, byte caId) {
        Map<Byte, DSecConnection> addrConns = connectionMap.get(addr);
        if (addrConns == null) return -1;
        DSecConnection removed = addrConns.remove(caId);
        if (removed != null) {
            Log.d(TAG, String.format("Discarded key for %04X caId=%02X", addr, caId));
            if (addrConns.isEmpty()) {
                connectionMap.remove(addr);
            }
            return 0;
        }
        return -1;
    }

    public int discardKeyAm(int addr, int am) {
        AmConfig config = securityModeMap.get(am);
        if (config == null) return -1;
        return discardKey(addr, config.caId);
    }

    /**
     * Unconfigured and unsecured AMs get the module-wide limit; secured AMs derive theirs from the
     * AM's own configured limit via DSecConnection.
     */
    public int maxPayloadLength(int addr, int am) {
        AmConfig config = securityModeMap.get(am);
        if (config == null) return maxPayloadLength;
        if (config.mode == AmConfig.SecurityMode.DSEC_NONE) return maxPayloadLength;
        return DSecConnection.getMaxPayloadLength(config.maxPayloadLength);
    }

    /**
     * Advances every exchange with one shared timestamp so all timeouts in a pass use the same
     * time.
     */
    public void tick() {
        long now = System.currentTimeMillis();

        // Tick all key exchanges
        Iterator<Map.Entry<Integer, MoteKeyExchange>> it = keyExchangeMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, MoteKeyExchange> entry = it.next();
            MoteKeyExchange ke = entry.getValue();
            ke.tick(now);

            MoteKeyExchange.KeyExchangeState state = ke.getState();
            if (state == MoteKeyExchange.KeyExchangeState.KE_DONE) {
                DSecConnection conn = ke.getCompletedConnection();
                if (conn != null) {
                    putConnection(conn);
                }
                // Removing through the iterator is permitted on a ConcurrentHashMap view, whose
                // iterators do not throw ConcurrentModificationException.
                it.remove();
            } else if (state == MoteKeyExchange.KeyExchangeState.KE_FAILED) {
                it.remove();
            }
        }
    }

    private DSecConnection getConnection(int addr, byte caId) {
        Map<Byte, DSecConnection> addrConns = connectionMap.get(addr);
        if (addrConns == null) return null;
        return addrConns.get(caId);
    }

    /**
     * Creates the inner map for a new address on demand; a connection with the same address and CA
     * id overwrites the old one.
     */
    private void putConnection(DSecConnection conn) {
        connectionMap.computeIfAbsent(conn.addr(), k -> new HashMap<>())
                .put(conn.caId(), conn);
    }

}
