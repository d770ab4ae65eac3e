package com.lorvinex.security;

import android.util.Log;

import com.lorvinex.util.Utility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

/**
 * Manages DSec security for a single connection/association.
 *
 * Handles encryption, decryption, and nonce tracking for the connection.
 *
 * Uses AES-CCM with an 8-byte MAC for authenticated encryption.
 * Nonces are derived from a monotonically increasing counter.
 */
public class DSecConnection {

    private static final String TAG = "DSecConnection";

    private final int addr;
    private final byte caId;
    private final byte[] guid;
    /**
     * The public constructor leaves guid, certNum and expiration zero; only deserialize restores
     * them.
     */
    private byte certNum;
    private short expiration;
    private final byte[] key;
    private final boolean initiator;

    // Nonce counters for anti-replay
    private long outCounter;
    /**
     * inCounter is the highest accepted incoming nonce. Bit i of inCounterHistory marks nonce
     * inCounter - 2*i as seen, and bit 0 is inCounter itself.
     */
    private long inCounter;
    private long inCounterHistory;  // bitmap for out-of-order nonce tracking

    private final long creationTime;
    private int errorCount;

    private static final int MAC_SIZE = 8;
    private static final int NONCE_SIZE = 8;

    /**
     * Only the first 16 bytes of key are copied. A shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public DSecConnection(int addr, byte caId, byte[] key, boolean initiator) {
        this.addr = addr;
        this.caId = caId;
        this.guid = new byte[8];
        this.key = new byte[16];
        System.arraycopy(key, 0, this.key, 0, 16);
        this.initiator = initiator;
        this.creationTime = System.currentTimeMillis();
        this.errorCount = 0;

        // Initialize random starting counters
        Random rng = new Random();
        // Parity splits the nonce space under the shared key. The initiator sends even nonces and
        // accepts odd ones (inCounter starts at 1), and the responder does the reverse (inCounter
        // starts at 2).
        this.outCounter = Math.abs(rng.nextLong());
        if (initiator) {
            inCounter = 1;
            if (outCounter % 2 != 0) outCounter++;
        } else {
            inCounter = 2;
            if (outCounter % 2 == 0) outCounter++;
        }
        // All bits set marks every slot below the starting inCounter as seen, so at first only
        // nonces above it are accepted.
        this.inCounterHistory = 0xFFFFFFFFFFFFFFFFL;

        Log.d(TAG, String.format("Created connection addr=%04X caId=%02X initiator=%b inCounter=%d outCounter=%d",
                addr, caId, initiator, inCounter, outCounter));
    }

    /** Full constructor used by deserialize */
    private DSecConnection(int addr, byte caId, byte[] guid, byte certNum, short expiration,
                           byte[] key, boolean initiator, long inCounter, long outCounter,
                           long inCounterHistory, long creationTime, int errors) {
        // The arrays are kept as passed, not copied.
        this.addr = addr;
        this.caId = caId;
        this.guid = guid;
        this.certNum = certNum;
        this.expiration = expiration;
        this.key = key;
        this.initiator = initiator;
        this.inCounter = inCounter;
        this.outCounter = outCounter;
        this.inCounterHistory = inCounterHistory;
        this.creationTime = creationTime;
        this.errorCount = errors;
    }

    /**
     * Process outgoing AM message: encrypt payload and append MAC + nonce.
     *
     * @param payload the AM message payload
     * @param from source address
     * @param to destination address
     * @param am Active Message type ID
     * @return encrypted payload (payload + 8-byte MAC + 8-byte nonce) or null on error
     */
    public byte[] processOutgoing(byte[] payload, int from, int to, int am) {
        try {
            // The counter advances before encryption, so a failed attempt still uses up a nonce.
            // Stepping by 2 keeps the parity.
            outCounter += 2;  // even for initiator, odd for responder
            long currentCounter = outCounter;

            // Build additional data (AD) for AEAD
            byte[] ad = new byte[5];
            // AD layout: from high, from low, to high, to low, AM id. Only the low 16 bits of each
            // address and the low 8 bits of am are covered, and processIncoming must build the
            // same five bytes.
            ad[0] = (byte) ((from >> 8) & 0xFF);
            ad[1] = (byte) (from & 0xFF);
            ad[2] = (byte) ((to >> 8) & 0xFF);
            ad[3] = (byte) (to & 0xFF);
            ad[4] = (byte) am;

            // Build nonce from counter
            byte[] nonce = buildNonce(currentCounter);

            // Encrypt
            byte[] encrypted = CryptoHelper.aesCcmEncrypt(key, nonce, ad, payload, MAC_SIZE);
            if (encrypted == null) {
                Log.e(TAG, String.format("Encryption failed for addr=%04X caId=%02X", addr, caId));
                return null;
            }

            // Result: encrypted (ciphertext + tag) + nonce
            byte[] result = new byte[encrypted.length + NONCE_SIZE];
            System.arraycopy(encrypted, 0, result, 0, encrypted.length);
            System.arraycopy(nonce, 0, result, encrypted.length, NONCE_SIZE);

            return result;
        } catch (Exception e) {
            Log.e(TAG, "processOutgoing exception", e);
            return null;
        }
    }

    /**
     * Process incoming AM message: decrypt payload and verify MAC + nonce.
     *
     * @param payload the encrypted payload (ciphertext + MAC + nonce)
     * @param from source address
     * @param to destination address
     * @param am Active Message type ID
     * @return decrypted payload or null if verification fails
     */
    public byte[] processIncoming(byte[] payload, int from, int to, int am) {
        try {
            // 16 bytes is the minimum: a MAC and a nonce with empty ciphertext.
            if (payload.length < MAC_SIZE + NONCE_SIZE) {
                Log.e(TAG, "Message too short");
                return null;
            }

            // Extract nonce from end of payload
            int ciphertextLen = payload.length - NONCE_SIZE;
            byte[] receivedNonce = new byte[NONCE_SIZE];
            System.arraycopy(payload, ciphertextLen, receivedNonce, 0, NONCE_SIZE);
            byte[] ciphertext = new byte[ciphertextLen];
            System.arraycopy(payload, 0, ciphertext, 0, ciphertextLen);

            // Build AD with the same layout as used for encryption
            byte[] ad = new byte[5];
            // The caller must pass the same from, to and am that the sender used, or
            // authentication fails.
            ad[0] = (byte) ((from >> 8) & 0xFF);
            ad[1] = (byte) (from & 0xFF);
            ad[2] = (byte) ((to >> 8) & 0xFF);
            ad[3] = (byte) (to & 0xFF);
            ad[4] = (byte) am;

            Log.d(TAG, String.format("processIncoming: src=%04X dest=%04X am=%02X nonce=%s inCounter=%016X",
                    to, from, am, Utility.toHexString(receivedNonce), inCounter));

            // Decrypt
            byte[] plaintext = CryptoHelper.aesCcmDecrypt(key, receivedNonce, ad, ciphertext, MAC_SIZE);
            // Only authentication failures and exceptions raise errorCount; a bad nonce does not.
            if (plaintext == null) {
                errorCount++;
                Log.w(TAG, String.format("Authentication failed for addr=%04X caId=%02X errors=%d",
                        addr, caId, errorCount));
                return null;
            }

            // Decrypt succeeded — now nonce check.
            long nonce = extractNonce(receivedNonce);
            Log.d(TAG, String.format("processIncoming: decrypted ok, checking nonce inNonce=%016X inCounter=%016X outCounter=%016X",
                    nonce, inCounter, outCounter));
            if (!nonceGood(nonce)) {
                Log.w(TAG, String.format("Bad nonce: received=%016X expected>%016X",
                        nonce, inCounter));
                return null;
            }

            // Any accepted message clears the error count.
            errorCount = 0;
            return plaintext;
        } catch (Exception e) {
            Log.e(TAG, "processIncoming exception", e);
            errorCount++;
            return null;
        }
    }

    /**
     * Encrypt Key Exchange confirmation message using the current outCounter as nonce,
     * without advancing it.
     *
     * @param payload key confirmation payload
     * @param ad additional authenticated data
     * @return encrypted payload + nonce
     */
    public byte[] encryptKexConfirmation(byte[] payload, byte[] ad) {
        try {
            // processOutgoing adds 2 before use, so its next nonce differs from this one.
            long nonceCounter = outCounter;

            byte[] nonce = buildNonce(nonceCounter);

            Log.d(TAG, String.format("encryptKexConfirmation: outCounter=%016X nonce=%s",
                    outCounter, Utility.toHexString(nonce)));

            byte[] encrypted = CryptoHelper.aesCcmEncrypt(key, nonce, ad, payload, MAC_SIZE);
            if (encrypted == null) {
                Log.e(TAG, "encryptKexConfirmation: encryption failed");
                return null;
            }

            byte[] result = new byte[encrypted.length + NONCE_SIZE];
            System.arraycopy(encrypted, 0, result, 0, encrypted.length);
            System.arraycopy(nonce, 0, result, encrypted.length, NONCE_SIZE);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "encryptKexConfirmation exception", e);
            return null;
        }
    }

    /**
     * Decrypt Key Exchange confirmation message using the nonce appended to it,
     * without nonce replay checks.
     */
    public byte[] decryptKexConfirmation(byte[] payload, byte[] ad) {
        try {
            if (payload.length < MAC_SIZE + NONCE_SIZE) {
                Log.e(TAG, "decryptKexConfirmation: message too short");
                return null;
            }

            int ciphertextLen = payload.length - NONCE_SIZE;
            byte[] receivedNonce = new byte[NONCE_SIZE];
            System.arraycopy(payload, ciphertextLen, receivedNonce, 0, NONCE_SIZE);
            byte[] ciphertext = new byte[ciphertextLen];
            System.arraycopy(payload, 0, ciphertext, 0, ciphertextLen);

            // Leaves errorCount and the replay window untouched.
            byte[] plaintext = CryptoHelper.aesCcmDecrypt(key, receivedNonce, ad, ciphertext, MAC_SIZE);
            if (plaintext == null) {
                Log.e(TAG, "decryptKexConfirmation: authentication failed");
                return null;
            }

            return plaintext;
        } catch (Exception e) {
            Log.e(TAG, "decryptKexConfirmation exception", e);
            return null;
        }
    }

    /**
     * Build 8-byte nonce from counter value (big-endian).
     */
    private byte[] buildNonce(long counter) {
        byte[] nonce = new byte[NONCE_SIZE];
        // Big-endian, e.g. counter 0x0102 gives 00 00 00 00 00 00 01 02.
        for (int i = 0; i < NONCE_SIZE; i++) {
            nonce[i] = (byte) ((counter >> ((NONCE_SIZE - 1 - i) * 8)) & 0xFF);
        }
        return nonce;
    }

    /**
     * Extract 64-bit counter from 8-byte nonce (big-endian).
     */
    private long extractNonce(byte[] nonce) {
        long counter = 0;
        for (int i = 0; i < NONCE_SIZE; i++) {
            counter |= ((long) (nonce[i] & 0xFF)) << ((NONCE_SIZE - 1 - i) * 8);
        }
        return counter;
    }

    /**
     * Check if received nonce is good using a sliding window: a 64-bit history
     * bitmap covering nonces up to 127 below the highest one seen.
     */
    private boolean nonceGood(long receivedNonce) {
        // Incoming nonces must have the opposite parity of our outgoing counter
        if (receivedNonce % 2 == outCounter % 2) {
            return false;
        }

        // For a newer nonce, the history shifts by diff/2, because same-parity nonces differ by
        // even amounts. E.g. with inCounter 11, receiving 15 gives diff 4 and a shift of 2, sets
        // bit 0 and makes inCounter 15. A jump of 128 or more drops all history.
        if (receivedNonce > inCounter) {
            long diff = receivedNonce - inCounter;
            if (diff < 128) {
                int i = (int)(diff / 2);
                inCounterHistory = (inCounterHistory << i) | 1L;
            } else {
                inCounterHistory = 1L;
            }
            inCounter = receivedNonce;
            return true;
        }

        // For an older nonce, diff 0 is the current top and is rejected, and beyond 127 it lies
        // outside the window. Continuing the example, 13 gives diff 2, so bit 1 is checked and 13
        // is accepted only once.
        long diff = inCounter - receivedNonce;
        if (diff > 127 || diff <= 0) {
            return false;
        }
        int i = (int)(diff / 2);
        if (i >= 64) {
            return false;
        }
        if ((inCounterHistory & (1L << i)) != 0) {
            return false;  // Replay detected
        }
        inCounterHistory |= (1L << i);
        return true;
    }

    /**
     * Serialize connection state to a fixed 128-byte array.
     */
    public byte[] serialize() {
        // Only 75 bytes are written (4+1+1+4+1+8+1+2+8+16+1+8+8+8+4) and the rest stays zero. The
        // field order must match deserialize.
        int size = 128;
        ByteBuffer buf = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(size);                   // length header
        buf.put((byte) 1);                  // version
        buf.put((byte) (initiator ? 1 : 0)); // initiator flag
        buf.putInt(addr);                   // int32 LE
        buf.put(caId);
        buf.put(guid);                      // 8 bytes
        buf.put(certNum);
        buf.putShort(expiration);
        buf.putLong(creationTime);
        buf.put(key);                       // 16 bytes
        buf.put((byte) 16);                 // key length
        buf.putLong(inCounter);
        buf.putLong(outCounter);
        buf.putLong(inCounterHistory);
        buf.putInt(errorCount);
        return buf.array();
    }

    /**
     * Deserialize connection state from byte array.
     */
    public static DSecConnection deserialize(byte[] data) {
        // 75 is the byte count serialize writes. The length header, version and key-length byte
        // are read but ignored.
        if (data.length < 75) {
            throw new IllegalArgumentException("DSecConnection data too short: " + data.length);
        }
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        buf.getInt();                       // length header
        buf.get();                          // version
        boolean init = buf.get() != 0;
        int addr = buf.getInt();
        byte caId = buf.get();
        byte[] guid = new byte[8];
        buf.get(guid);
        byte certNum = buf.get();
        short expiration = buf.getShort();
        long creationTime = buf.getLong();
        byte[] key = new byte[16];
        buf.get(key);
        buf.get();                          // key length
        long inCounter = buf.getLong();
        long outCounter = buf.getLong();
        long inHistory = buf.getLong();
        int errors = buf.getInt();
        return new DSecConnection(addr, caId, guid, certNum, expiration, key, init,
                inCounter, outCounter, inHistory, creationTime, errors);
    }

    // --- Accessors ---

    public int addr() { return addr; }
    public byte caId() { return caId; }
    public long creationTime() { return creationTime; }
    public int errors() { return errorCount; }
    public boolean isInitiator() { return initiator; }
    /**
     * Returns the internal array, so writes by callers change the connection key.
     */
    public byte[] getKey() { return key; }

    /** Maximum payload length that fits in an AM after encryption overhead */
    public static int getMaxPayloadLength(int amMaxLength) {
        // E.g. amMaxLength 28 leaves 12 bytes for payload. The result is negative below 16.
        return amMaxLength - MAC_SIZE - NONCE_SIZE;
    }
}
