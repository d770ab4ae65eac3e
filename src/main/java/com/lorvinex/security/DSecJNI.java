/*
 * Holds one DSecModuleJava, built by create() and dropped by destroy(), and forwards each security
 * call to it. While no module exists, the forwarders do nothing or return -1, false or null. AM
 * configurations are kept in configuredAms whether or not a module exists, and are passed to the
 * module only when one is present. Key exchange progress reaches the caller through the
 * DSecCallback, which is handed to the module at creation. KeyExchangeStatus is an immutable value
 * type with record-style equality.
 */
package com.lorvinex.security;

import com.lorvinex.smartexp.RecordMethods;
import com.lorvinex.util.Utility;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class DSecJNI {
    public static final int KEY_EXCHANGE_DATA = 0x11;
    public static final int AMID_KEYEXCHANGE = 0x87;

    public static final int NODE_CERT_LENGTH = 96;

    public static final int KE_DISABLED = 0;
    public static final int KE_IDLE = 1;
    public static final int KE_CONNECTING = 2;
    public static final int KE_OTHER_IS_BUSY = 3;
    public static final int KE_WAITING_CERT = 4;

    public static final int KE_PRE_PROCESSING = 5;
    public static final int DISABLED_KE_PROCESSING = 6;
    public static final int KE_PROCESSING_DONE = 7;
    public static final int KE_WAITING_OTHER_OK = 8;
    public static final int KE_CONFIRMATION = 9;
    public static final int DISABLED_KE_STORING_KEY = 10;
    public static final int KE_FAILED = 11;
    public static final int KE_DONE = 12;

    private DSecModuleJava javaImpl = null;
    /**
     * Keyed by AM id, so a second configureAm for the same id replaces the earlier entry. Entries
     * are added even when no module exists.
     */
    ConcurrentHashMap<Integer, AmConfig> configuredAms = new ConcurrentHashMap<>();

    public interface DSecCallback {
        void keyExchangeStatus(KeyExchangeStatus status);
        void outToUser(int to, int caId, int amId, byte[] payload);
        void outToWorld(int to, int caId, int amId, byte[] payload);
    }
    private DSecCallback callback;

    /**
     * Set by create() and reset to 0 by destroy().
     */
    public int addr = 0;
    protected DSecJNI(DSecCallback callback) {
        this.callback = callback;
    }

    /**
     * Each call builds a fresh module from the stored callback and initializes it with caId, addr
     * and frameId.
     */
    public void create(String root, int caId, int addr, int frameId) {
        this.addr = addr;
        // Parses the root key hex string; the result is not used further
        Utility.hexStringToBytes(root, 12);

        javaImpl = new DSecModuleJava(callback);
        javaImpl.create(caId, addr, frameId);
    }

    /**
     * The module is destroyed before the field is cleared, so later forwarders see null and return
     * their defaults. A repeated call only resets addr.
     */
    void destroy() {
        if (javaImpl != null) {
            javaImpl.destroy();
            javaImpl = null;
        }
        this.addr = 0;
    }

    /**
     * caId is narrowed to a byte, so 0x1FF is stored as 0xFF.
     */
    public void configureAm(int amid, AmConfig.SecurityMode mode, int caId, int billboardSize) {
        AmConfig config = new AmConfig(amid, mode, (byte) caId, billboardSize);
        configuredAms.put(amid, config);
        if (javaImpl != null) {
            javaImpl.configureAm(config);
        }
    }

    public void loadCert(byte[] nodeCert) {
        if (javaImpl != null) {
            javaImpl.loadCert(nodeCert);
        }
    }

    public void addStoredMACKey(byte[] key) {
        if (javaImpl != null) {
            javaImpl.addStoredMACKey(key);
        }
    }


    public byte[] getStoredMACKey(int caId) {
        if (javaImpl != null) {
            return javaImpl.getStoredMACKey(caId);
        }
        return null;
    }

    /**
     * Returns the module's result, or -1 when create() has not run or destroy() has cleared the
     * module.
     */
    public int startKeyExchange(int caId, int dest) {
        if (javaImpl != null)
            return javaImpl.startKeyExchange(caId, dest);
        return -1;
    }

    /**
     * Only the low 8 bits of dest reach the module: 0x0102 is passed as 0x02. discardKeyAm passes
     * dest unchanged.
     */
    public int discardKey(int caId, int dest) {
        if (javaImpl != null)
            return javaImpl.discardKey(caId, (byte) dest);
        return -1;
    }

    public int discardKeyAm(int caId, int dest) {
        if (javaImpl != null)
            return javaImpl.discardKeyAm(caId, dest);
        return -1;
    }

    void tick() {
        if (javaImpl != null)
            javaImpl.tick();
    }

    public boolean busy() {
        if (javaImpl != null)
            return javaImpl.busy();
        return false;
    }

    public boolean ready(int caId, int dest) {
        if (javaImpl != null)
            return javaImpl.ready(caId, dest);
        return false;
    }

    boolean exchangeInProgress(int caId, int dest) {
        if (javaImpl != null)
            return javaImpl.exchangeInProgress(caId, dest);
        return false;
    }

    /**
     * Called from other threads than the one that destroys, so the module is read once.
     */
    public int maxPayloadLength(int caId, int dest) {
        // The field is copied to a local first. A concurrent destroy() that nulls javaImpl between
        // the check and the call then cannot cause a NullPointerException.
        DSecModuleJava module = javaImpl;
        if (module != null)
            return module.maxPayloadLength(caId, dest);
        return -1;
    }

    /**
     * Like outgoing below, this returns -1 when no module is present.
     */
    int incoming(int dest, int src, int amid, byte[] data) {
        if (javaImpl != null)
            return javaImpl.incoming(dest, src, amid, data);
        return -1;
    }

    int outgoing(int dest, int src, int amid, byte[] data) {
        if (javaImpl != null)
            return javaImpl.outgoing(dest, src, amid, data);
        return -1;
    }

    public static final class KeyExchangeStatus {
        private final int addr;

        public int addr() { return this.addr; }

        private final int caId;

        public int caId() { return this.caId; }

        private final int eid;

        public int eid() { return this.eid; }

        private final int statusType;

        public int statusType() { return this.statusType; }

        private final MoteKeyExchange.KeyExchangeState statusCode;

        public MoteKeyExchange.KeyExchangeState statusCode() { return this.statusCode; }

        private final KeyExchangeStatusData statusData;

        public KeyExchangeStatusData statusData() { return this.statusData; }

        public KeyExchangeStatus(int addr, int caId, int eid, int statusType, MoteKeyExchange.KeyExchangeState statusCode, KeyExchangeStatusData statusData) {
            this.addr = addr;
            this.caId = caId;
            this.eid = eid;
            this.statusType = statusType;
            this.statusCode = statusCode;
            // statusData must be non-null or a NullPointerException is thrown. statusCode may be
            // null, which is why equality compares it with Objects.equals.
            this.statusData = Objects.<KeyExchangeStatusData>requireNonNull(statusData);
        }

        @Override
        public final boolean equals(Object o) {
            return this.recordEquals(o);
        }

        @Override
        public final int hashCode() {
            // Hashes the same six fields that recordEquals compares, so equal statuses get equal
            // hashes.
            return RecordMethods.hash(addr, caId, eid, statusType, statusCode, statusData);
        }

        @Override
        public final String toString() {
            // The names in this semicolon list must stay in the same order as the values from
            // recordFieldsAsObjects, or the labels will be paired with the wrong values.
            return RecordMethods.toStringHelper(this.recordFieldsAsObjects(), KeyExchangeStatus.class, "addr;caId;eid;statusType;statusCode;statusData");
        }

        private boolean recordEquals(Object o) {
            if (o instanceof KeyExchangeStatus) {
                KeyExchangeStatus that = (KeyExchangeStatus) o;
                return addr == that.addr && caId == that.caId && eid == that.eid && statusType == that.statusType && Objects.equals(statusCode, that.statusCode) && Objects.equals(statusData, that.statusData);
            } else {
                return false;
            }
        }

        private Object[] recordFieldsAsObjects() {
            return new Object[]{addr, caId, eid, statusType, statusCode, statusData};
        }
    }
}
