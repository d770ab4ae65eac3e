/*
 * Runs one side of a certificate-based key agreement with a single remote node, either as
 * initiator (doKeyExchange) or as responder (a type-1 frame received while idle). Incoming frames
 * enter through receive, which dispatches on the first byte and filters on the exchange id in the
 * second byte; every outgoing frame goes through callback.outToWorld. Progress lives in the state
 * field plus the haveCert/otherHasCert/keyDone/otherKeyDone/confirmed/otherConfirmed flags, and
 * nextStep advances the state as far as those flags allow, while setState re-arms the per-state
 * timer, clears retries and reports each change to the callback. tick must be called periodically
 * to resend frames and to fail stalled exchanges, including a 120 s overall limit. After
 * certificate verification and ECDH, deriveKeys builds the DSecConnection returned by
 * getCompletedConnection, and an encrypted confirmation round trip under that connection ends the
 * exchange.
 */
package com.lorvinex.security;

import android.util.Log;

import com.lorvinex.security.DSecJNI.KeyExchangeStatus;
import com.lorvinex.security.KeyExchangeStatusData.KeyExchangeStatusDataCertDoesNotMatch;
import com.lorvinex.security.KeyExchangeStatusData.KeyExchangeStatusDataCouldNotFetchCert;
import com.lorvinex.security.KeyExchangeStatusData.KeyExchangeStatusDataDone;
import com.lorvinex.security.KeyExchangeStatusData.KeyExchangeStatusDataInProgress;
import com.lorvinex.security.KeyExchangeStatusData.KeyExchangeStatusDataRemoteRejected;
import com.lorvinex.security.KeyExchangeStatusData.KeyExchangeStatusDataTimeout;
import com.lorvinex.security.KeyExchangeStatusData.KeyExchangeStatusDataWaiting;
import com.lorvinex.security.KeyExchangeStatusData.KeyExchangeStatusType;
import com.lorvinex.security.message.KeyExchangeDataMessage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;

public class MoteKeyExchange {
    private static final String TAG = "dsec MoteKeyExchange";

    // Configuration constants
    public static final int KE_STATEREPORTING_CHANGE = 0;
    public static final int KE_STATEREPORTING_INFO = 1;
    public static final int KE_STATEREPORTING_RETRY = 2;
    public static final int KE_STATEREPORTING_ERROR = 3;

    /**
     * Upper bound on the payload bytes per certificate fragment, also written into each fragment's
     * third byte. For example, a 96-byte certificate (the size the receiver buffers) goes out as
     * two fragments: 80 bytes at offset 0 and 16 bytes at offset 80.
     */
    private final int maxFragmentSize = 80;

    // State variables
    private final long startTime;
    /**
     * Length in ms of the current state's timer, measured by tick from stateStartTime.
     */
    private long currentTimeout;
    /**
     * When false, tick skips the per-state timer check; setTimeout sets it only for positive
     * lengths.
     */
    private boolean timeoutEnabled = false;

    // Connection state
    private final int ourAddress;

    /**
     * Our key sets keyed by CA id, shared with the caller: the responder looks up the init frame's
     * caId here, and the initiator inserts the set it selects after seeing the peer's certificate.
     */
    private final Map<Byte, NodeKeySet> certificateMap;

    /**
     * Receives every outgoing frame through outToWorld and every status report through
     * keyExchangeStatus.
     */
    private final DSecJNI.DSecCallback callback;
    /**
     * Set by both setState and setTimeout; tick fires a state's timeout once currentTime minus
     * this reaches currentTimeout.
     */
    private long stateStartTime;
    /**
     * Zeroed by every real state change; retryProcess and the confirmation branches of tick count
     * timeouts with it.
     */
    private int retryCount;
    private KeyExchangeState state = KeyExchangeState.KE_IDLE;

    /**
     * Decides who sends the first confirmation (the responder) and who echoes it back (the
     * initiator), and which certificate path handleCertFragment takes.
     */
    private boolean initiator = false;
    private byte caId;
    /**
     * Second byte of every frame. doKeyExchange increments it, the responder copies it from the
     * init frame, and receive drops frames carrying any other id unless idle.
     */
    public byte exchangeId;
    /**
     * Peer address for all outgoing frames; set by initExchange for the initiator and from the
     * init frame's source for the responder.
     */
    private int addr;

    /**
     * Our key set: the responder takes it from certificateMap, the initiator parses it from
     * CryptoHelper.selectCertificate once the peer's certificate is complete.
     */
    private NodeKeySet ourNks;
    /**
     * Peer certificate parsed from certBuffer once all of its bytes have arrived.
     */
    public Certificate otherCert;

    // Random values
    private byte[] initRandom;
    /**
     * Ten bytes generated by the responder for its confirmation; the initiator must echo exactly
     * these back. initRandom instead holds the initiator's 20 bytes, which both sides mix into the
     * key.
     */
    private byte[] ourRandom;

    // Certificate exchange
    private byte[] certBuffer;
    /**
     * Per-byte flags parallel to certBuffer, so fragments may arrive in any order or twice; the
     * certificate counts as complete only when all 96 flags are set.
     */
    private boolean[] certBytesReceived;

    // State flags
    private boolean haveCert = false;
    /**
     * Set when the peer signals it holds our certificate (type 34), has finished its key (type
     * 35), or sends a confirmation out of state; nextStep waits on it before running ECDH.
     */
    private boolean otherHasCert = false;
    /**
     * Keeps the initiator from selecting and sending its certificate a second time when more
     * fragments arrive.
     */
    private boolean sentOurCert = false;
    /**
     * Our key is derived; handleStatusRequest then answers with type 35.
     */
    private boolean keyDone = false;
    /**
     * Peer has finished its key; KE_PROCESSING_DONE waits on it before the confirmation round.
     */
    private boolean otherKeyDone = false;
    /**
     * Our side of the confirmation succeeded: the initiator after echoing, the responder after
     * checking the echo.
     */
    private boolean confirmed = false;
    /**
     * Set by a type-36 frame from the peer; both KE_CONFIRMATION and KE_WAITING_OTHER_OK wait on
     * it to reach KE_DONE.
     */
    private boolean otherConfirmed = false;


    /**
     * Raw ECDH output; deriveKeys hashes it before use.
     */
    private byte[] agreedValue;


    /**
     * setState(KE_FAILED) switches on this to pick the status data, so every failure path assigns
     * it first; a switch on a null enum value throws NullPointerException.
     */
    private KeyExchangeStatusType errorReason;


    /**
     * The complete 24-byte init frame, kept so tick resends it unchanged with the same random and
     * exchange id.
     */
    private byte[] initMessageData;
    /**
     * Last encrypted confirmation frame we sent, resent by tick and when the peer asks again.
     */
    private byte[] lastConfirmationMessageData;
    /**
     * Start of the 120 s overall limit that tick enforces.
     */
    private long exchangeStartTime;

    /**
     * Created by deriveKeys, used to encrypt and decrypt the confirmation, and returned by
     * getCompletedConnection; doKeyExchange sets it back to null.
     */
    private DSecConnection pendingConnection;

    /**
     * Constructor for DSec-Core key exchange handler
     *
     * - Uses C-like interface (outToWorld) for sending messages to network of IoT devices
     */
    public MoteKeyExchange(DSecJNI.DSecCallback callback, Map<Byte, NodeKeySet> certificateMap, int ourAddress) {
        this.callback = callback;
        this.certificateMap = certificateMap;
        this.ourAddress = ourAddress;
        // Construction time, not exchange start; KE_DONE reports elapsed time measured from here.
        this.startTime = System.currentTimeMillis();
        Log.d(TAG, "Created MoteKeyExchange instance for address " + Integer.toHexString(ourAddress));
    }

    /**
     * Restarts the state timer from now; a zero or negative length disables the timeout check in
     * tick.
     */
    private void setTimeout(long timeoutMs) {
        stateStartTime = System.currentTimeMillis();
        currentTimeout = timeoutMs;
        timeoutEnabled = (timeoutMs > 0);
    }

    /**
     * Called whenever the peer shows activity. Dropping to 1 rather than 0 keeps the next timeout
     * a resending one, because retryProcess only sends once retryCount is above 0; for example a
     * count of 4 out of 5 becomes 1, leaving four more resends. A count still at 0 is left alone.
     */
    private void resetRetry() {
        if (retryCount > 0) {
            retryCount = 1;
        }
    }

    /**
     * Returns false once retryCount reaches maxRetries, which callers turn into a TIMEOUT failure.
     * The first timeout in a state only arms the new timer; later ones also report RETRY and
     * resend a bare frame of type retryResultType. With maxRetries 5 and 4 s timers, timeouts at
     * 4, 8, 12, 16 and 20 s give counts 0 to 4 with four resends, and the one at 24 s fails.
     */
    private boolean retryProcess(int retryResultType, int maxRetries, long newTimeout) {
        if (retryCount < maxRetries) {
            Log.d(TAG, String.format("retry addr=%04X msg_type=%02X state=%d count=%d",
                    addr, retryResultType, state.getValue(), retryCount));

            if (retryCount > 0) {
                if (callback != null) {

                    // CA id and exchange id are masked so the status carries them as 0 to 255
                    // instead of negative bytes.
                    KeyExchangeStatus status = new KeyExchangeStatus(addr, caId & 0xFF, exchangeId & 0xFF, KE_STATEREPORTING_RETRY, state, new KeyExchangeStatusDataInProgress(retryCount, getProgressPercent()));
                    callback.keyExchangeStatus(status);
                }
                sendResultMessage(retryResultType, addr, exchangeId);
            }
            retryCount++;
            setTimeout(newTimeout);
            return true;
        }
        return false;
    }

    /**
     * Ignored unless state is KE_IDLE; starts this node as initiator toward addr under CA id caId.
     */
    public void doKeyExchange(byte caId, int addr) {
        if (state != KeyExchangeState.KE_IDLE) {
            Log.w(TAG, "doKeyExchange called while not idle, state=" + state.getValue());
            return;
        }

        // Reset pending connection from any previous exchange attempt
        this.pendingConnection = null;

        // Wraps within a byte, so 0x7F becomes 0x80 and 0xFF becomes 0x00.
        exchangeId = (byte)((exchangeId + 1) & 0xFF);
        initExchange(KeyExchangeState.KE_CONNECTING, true, caId, addr);
        Log.d(TAG, String.format("doKeyExchange caid=%d addr=%d", caId, addr));

        // The init frame generates initRandom, which the key derivation later requires; a type-2
        // frame follows under the same exchange id.
        sendExchangeInitMessage();
        sendResultMessage(2, addr, exchangeId);

        // Restarts the 10 s connect timer already armed by setState, so it counts from after the
        // sends.
        setTimeout(10000L);
    }

    /**
     * Clears the per-exchange flags, buffers and randoms. It leaves exchangeId, pendingConnection
     * and errorReason untouched; retryCount is cleared by the setState call.
     */
    private void initExchange(KeyExchangeState initialState, boolean initiator, byte caId, int addr) {

        this.initiator = initiator;

        haveCert = otherHasCert = keyDone = otherKeyDone = confirmed = otherConfirmed = sentOurCert = false;

        this.caId = caId;
        this.addr = addr;
        certBuffer = null;
        certBytesReceived = null;
        ourNks = null;
        otherCert = null;
        initRandom = null;
        ourRandom = null;
        lastConfirmationMessageData = null;
        initMessageData = null;


        exchangeStartTime = System.currentTimeMillis();

        // Disarmed first so that, if initialState equals the current state and setState returns
        // early, no stale timer remains.
        timeoutEnabled = false;
        setState(initialState);

        Log.d(TAG, String.format("exchange start; initiator %s", initiator ? "true" : "false"));
    }


    public void receive(int source, int rssi, int remainingLifetime, byte[] data) {
        // A frame needs at least the type and exchange-id bytes.
        if (data.length < 2) return;

        int type = data[0] & 0xff;
        int msgExchangeId = data[1] & 0xff;
        // While idle, any exchange id is accepted so a new peer's init frame can get through;
        // otherwise only frames under our current id are handled.
        if (state == KeyExchangeState.KE_IDLE || msgExchangeId == (exchangeId & 0xff)) {
            switch (type) {
                case 1:
                    handleInitMessage(source, data);
                    break;
                case 2:
                    handleStartMessage(source, data);
                    break;
                case 17:
                    handleCertFragment(source, data);
                    break;
                case 34:
                    handleCertDone(source, data);
                    break;
                case 35:
                    handleProcOk(source, data);
                    break;
                case 18:
                    handleConfirmMessage(source, data);
                    break;
                case 36:
                    handleDone(source, data);
                    break;
                case 255:
                    handleFailed(source, data);
                    break;
                case 221:
                    handleUnknownExchange(source, data);
                    break;
                case 3:
                    handleStatusRequest(source, data);
                    break;
                default:
                    Log.d(TAG, String.format("Unknown message, source=%04X eid=%d type=%02X", source, msgExchangeId, type));
                    break;
            }
        } else {
            Log.d(TAG, "Message not for this exchange");
            // Foreign-id frames get a type-221 reply carrying their own id, except types 221, 255
            // and 33, so a 221 or 255 reply never draws another reply.
            if (type != 221 && type != 255 && type != 33) {
                sendResultMessage(221, source, msgExchangeId);
            }
        }
    }

    /**
     * Handles a type-1 frame: type, exchange id, caId, one more byte, then 20 random bytes at
     * offsets 4 to 23, as sendExchangeInitMessage builds it.
     */
    private void handleInitMessage(int source, byte[] data) {
        Log.e(TAG, "handleInitMessage");
        // A busy node only answers with type 2 under the sender's id and keeps its current
        // exchange.
        if (state != KeyExchangeState.KE_IDLE) {
            sendResultMessage(2, source, data[1]);
            return;
        }

        if (data.length < 24) {
            Log.e(TAG, "INIT message too short");
            return;
        }
        Log.d(TAG, "HANDLE INIT MESSAGE");
        byte msgCaId = data[2];
        // Set exchange ID from initiator BEFORE processing so responses use it
        exchangeId = data[1];
        // Accept responder exchanges from any address
        addr = source;
        caId = msgCaId;

        initiator = false;
        initRandom = Arrays.copyOfRange(data, 4, 24); // 20 bytes
        Log.d(TAG, "Extracted initRandom (responder): " + bytesToHex(initRandom));

        // With no key set for this CA the node stays idle and sends nothing back, though
        // exchangeId, addr and caId already hold the new values.
        ourNks = certificateMap.get(msgCaId);
        Log.e(TAG, certificateMap.keySet().toString());

        if (ourNks == null) {
            Log.e(TAG, String.format("No certificate for caId=%02X", msgCaId));
            return;
        }

        // Acknowledges with type 2, enters KE_WAITING_CERT (4 s timer), then sends our certificate
        // straight away; the responder's certificate goes first.
        sendResultMessage(2, source, exchangeId);
        setState(KeyExchangeState.KE_WAITING_CERT);

        sendCertificate();
        sentOurCert = true;
        Log.d(TAG, String.format("Started exchange as responder, eid=%d", exchangeId));
    }

    /**
     * Handles a type-2 frame. An initiator in KE_CONNECTING or KE_OTHER_IS_BUSY only counts it as
     * a sign of life, because it cannot choose its own certificate until the responder's has
     * arrived. Otherwise the certificate is resent while the peer has not confirmed it, and a type
     * 34 follows if we already hold the peer's.
     */
    private void handleStartMessage(int source, byte[] data) {
        Log.d(TAG, String.format("cert request from %04x, state=%d, initiator=%s", source, state.getValue(), initiator));

        // Don't resend if we're the initiator waiting for responder's cert
        if (initiator && (state == KeyExchangeState.KE_CONNECTING || state == KeyExchangeState.KE_OTHER_IS_BUSY)) {
            Log.d(TAG, "Initiator in CONNECTING state - waiting for responder's cert before sending own");
            resetRetry();
            return;
        }

        if (!otherHasCert && ourNks != null) {
            Log.d(TAG, String.format("Sending cert to %04x (state=%d, requested)", source, state.getValue()));

            sendCertificate();
            sentOurCert = true;
            if (haveCert) {
                sendResultMessage(34, addr, exchangeId);
            }
            resetRetry();
        }
    }

    /**
     * Answers a type-3 request with the furthest point reached: 36 when confirmed, 35 when our key
     * is done, 34 when we hold the peer's certificate; otherwise nextStep runs again. tick sends
     * type 3 from KE_PRE_PROCESSING and KE_PROCESSING_DONE, so this is the other side of those
     * retries.
     */
    private void handleStatusRequest(int source, byte[] data) {
        resetRetry();
        if (confirmed) {
            sendResultMessage(36, addr, exchangeId);
        } else if (keyDone) {
            sendResultMessage(35, addr, exchangeId);
        } else if (haveCert) {
            sendResultMessage(34, addr, exchangeId);
        } else {
            nextStep();
        }
    }

    /**
     * Collects type-17 fragments (type, exchange id, maximum fragment size, offset byte, data, as
     * sendCertificate builds them) into a 96-byte buffer, and acts once every byte has arrived.
     */
    private void handleCertFragment(int source, byte[] data) {
        KeyExchangeDataMessage msg = null;
        try {
            // The checked ClassNotFoundException from KeyExchangeDataMessage is rethrown
            // unchecked.
            msg = new KeyExchangeDataMessage(source, 0, 0, 0, data);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        // Frames shorter than the 4-byte header carry no certificate bytes.
        if (data.length < 4) {
            Log.e(TAG, "Cert fragment too short");
            return;
        }

        // Allocated on the first fragment of an exchange; initExchange sets it back to null.
        if (certBuffer == null) {
            certBuffer = new byte[96];
            certBytesReceived = new boolean[96];
        }

        if (msg.ke_data != null) {
            for (int i = 0; i < msg.ke_data.length; i++) {
                // Bytes that would land past the 96-byte buffer are dropped.
                if (msg.offset + i < certBuffer.length) {
                    certBuffer[msg.offset + i] = msg.ke_data[i];
                    certBytesReceived[msg.offset + i] = true;
                }
            }
        }


        if (msg.ke_data != null) {
            boolean complete = true;
            for (boolean b : certBytesReceived) {
                if (!b) {
                    complete = false;
                    break;
                }
            }

            // Fragments arriving after completion parse otherCert again, but nextStep only runs
            // again while the state is still KE_WAITING_CERT.
            if (complete) {
                try {
                    otherCert = Certificate.fromBytes(certBuffer);
                    haveCert = true;

                    // Only the initiator that has not yet sent its certificate gets here. It asks
                    // CryptoHelper.selectCertificate for a key set matching the peer's guid,
                    // records it in certificateMap under its own CA id, sends it followed by type
                    // 34, and enters KE_WAITING_CERT, so the check below moves straight on.
                    if (initiator && !sentOurCert && (state == KeyExchangeState.KE_CONNECTING || state == KeyExchangeState.KE_OTHER_IS_BUSY)) {
                        Log.d(TAG, String.format("Initiator received cert (caId=%02X), selecting our cert", otherCert.caId));
                        // Initiator must select its own certificate to match responder's CA
                        byte[] selectedCert = CryptoHelper.selectCertificate(otherCert.guid, certBuffer);
                        // No matching certificate fails the exchange as COULD_NOT_FETCH_CERT.
                        if (selectedCert == null) {
                            Log.e(TAG, "selectCertificate returned null, cannot proceed");
                            errorReason = KeyExchangeStatusType.COULD_NOT_FETCH_CERT;
                            setState(KeyExchangeState.KE_FAILED);
                            return;
                        }
                        try {
                            ourNks = NodeKeySet.fromBytes(selectedCert);
                            // From here on caId is the selected set's CA id, which later status
                            // reports carry.
                            caId = ourNks.getCaId();
                            certificateMap.put(caId, ourNks);
                            Log.d(TAG, String.format("Selected cert caId=%02X, sending to %04X", caId, source));
                            sendCertificate();
                            sendResultMessage(34, addr, exchangeId);
                            sentOurCert = true;
                            setState(KeyExchangeState.KE_WAITING_CERT);
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to parse selected certificate", e);
                            errorReason = KeyExchangeStatusType.CERT_DOES_NOT_MATCH;
                            setState(KeyExchangeState.KE_FAILED);
                            return;
                        }
                    }
                    // Reaching KE_WAITING_CERT with haveCert set sends nextStep on to
                    // KE_PRE_PROCESSING.
                    if (state == KeyExchangeState.KE_WAITING_CERT) {
                        nextStep();
                    }
                } catch (Exception e) {
                    // A peer certificate that cannot be parsed fails the exchange as
                    // COULD_NOT_FETCH_CERT; CERT_DOES_NOT_MATCH is reserved for a selected set
                    // that cannot be parsed.
                    Log.e(TAG, "Failed to parse certificate", e);
                    errorReason = KeyExchangeStatusType.COULD_NOT_FETCH_CERT;
                    setState(KeyExchangeState.KE_FAILED);
                }
            }
        }
    }

    /**
     * Type 34: the peer holds our certificate, which KE_PRE_PROCESSING needs before running ECDH.
     */
    private void handleCertDone(int source, byte[] data) {
        otherHasCert = true;
        Log.d(TAG, "Other side has our certificate");
        resetRetry();
        nextStep();
    }

    /**
     * Type 35: the peer has derived its key, which also means it holds our certificate.
     */
    private void handleProcOk(int source, byte[] data) {
        otherHasCert = true;
        otherKeyDone = true;
        Log.d(TAG, "Other side finished processing");
        resetRetry();
        nextStep();
    }

    /**
     * Handles a type-18 confirmation frame. Out of KE_CONFIRMATION it is either a repeat request
     * answered with our stored confirmation, or proof that the peer already holds our certificate
     * and key. In KE_CONFIRMATION it decrypts to a 12-byte plaintext: the sender's 2-byte address
     * followed by 10 random bytes.
     */
    private void handleConfirmMessage(int source, byte[] data) {
        resetRetry();

        if (state != KeyExchangeState.KE_CONFIRMATION) {
            // If we're waiting for DONE and device re-requested (lost our confirmation)
            if (state == KeyExchangeState.KE_WAITING_OTHER_OK && lastConfirmationMessageData != null) {
                // The peer asked again while we wait for its type 36, so our own confirmation was
                // probably lost and is resent unchanged.
                Log.d(TAG, "Resending confirmation (device re-requested while in KE_WAITING_OTHER_OK)");
                callback.outToWorld(ourAddress, addr, 135, lastConfirmationMessageData);
                resetRetry();
                return;
            }
            // Otherwise just mark both sides as ready and continue (fallback)
            otherHasCert = true;
            // A peer that can send a confirmation must hold our certificate and its key, so both
            // flags are set as if types 34 and 35 had arrived.
            otherKeyDone = true;
            nextStep();
            return;
        }

        StringBuilder hexString = new StringBuilder();
        for (byte b : data) {
            hexString.append(String.format("%02x", b));
        }
        // The key exists only after deriveKeys; an early confirmation is dropped and the peer's
        // retries must bring it again.
        if (this.pendingConnection == null) {
            Log.e(TAG, "pendingConnection is null - key not derived yet");
            return;
        }

        // The 2-byte header {18, exchange id} is passed as associated data, matching what
        // sendConfirmationMessageWithRandom encrypts with, and the ciphertext starts at byte 2.
        byte[] header = Arrays.copyOfRange(data, 0, 2);
        byte[] ct = Arrays.copyOfRange(data, 2, data.length);

        byte[] plaintext = pendingConnection.decryptKexConfirmation(ct, header);
        // Failed decryption or a wrong plaintext length drops the frame and leaves the state
        // alone, so tick's retries or timeout decide the outcome.
        if (plaintext == null || plaintext.length != 12) {
            Log.e(TAG, "payload: confirmation message verification failed");
            return;
        }

        // Big-endian address: bytes 0x12 and 0x34 give 0x1234, which must equal addr since the
        // sender encrypts its own address.
        int receivedAddr = ((plaintext[0] & 0xFF) << 8) | (plaintext[1] & 0xFF);
        byte[] receivedRandomBytes = Arrays.copyOfRange(plaintext, 2, 12);

        if (receivedAddr == addr) {
            // The initiator proves it holds the key by echoing the responder's 10 bytes under its
            // own address; the responder accepts only an echo equal to ourRandom and then sends
            // type 36.
            if (initiator) {
                sendConfirmationMessageWithRandom(receivedRandomBytes);
                confirmed = true;
            } else {
                if (ourRandom == null || !Arrays.equals(receivedRandomBytes, ourRandom)) {
                    Log.e(TAG, "Responder: confirmation data mismatch");
                    return;
                }
                confirmed = true;
                sendResultMessage(36, addr, exchangeId);
            }
            nextStep();
        } else {
            // An address mismatch leaves the state alone and only logs.
            Log.e(TAG, String.format("Address mismatch: got %04X expected %04X", receivedAddr, addr));
        }
    }

    /**
     * Type 36 means the peer has confirmed. The initiator answers with its own 36, which is how
     * the responder, whose 36 went first, learns the round is done.
     */
    private void handleDone(int source, byte[] data) {
        otherConfirmed = true;
        if (initiator) {
            sendResultMessage(36, addr, exchangeId);
        }
        resetRetry();
        nextStep();
    }

    private void handleFailed(int source, byte[] data) {
        Log.d(TAG, String.format("%d %d", addr, caId));
        Log.w(TAG, String.format("Received KEY_EXCHANGE_FAILED from %04X", source));
        errorReason = KeyExchangeStatusType.REMOTE_REJECTED;
        // If the state is already KE_FAILED, setState returns early, so two failed nodes do not
        // trade type-255 frames without end.
        setState(KeyExchangeState.KE_FAILED);
    }



    /**
     * Type 221: the peer does not know our exchange id. After we have confirmed, the peer is taken
     * to have finished, and KE_WAITING_OTHER_OK ends in KE_DONE even without a type 36; before
     * that the exchange restarts toward the same source with the next id.
     */
    private void handleUnknownExchange(int source, byte[] data) {
        if (confirmed) {
            Log.d(TAG, String.format("Assuming exchange was successful %04x c=%02x eid=%d", source, caId, exchangeId));
            setState(KeyExchangeState.KE_WAITING_OTHER_OK);
        } else {
            Log.d(TAG, String.format("Restarting exchange with %04x c=%02x eid=%d+1", source, caId, exchangeId));
            // Going through KE_IDLE first lets doKeyExchange pass its idle check.
            setState(KeyExchangeState.KE_IDLE);
            doKeyExchange(caId, source);
        }
    }

    /**
     * Advances the state as far as the flags allow, calling itself after each transition; a state
     * whose condition is not met logs and waits for a later frame or tick. The success path runs
     * KE_CONNECTING, KE_WAITING_CERT, KE_PRE_PROCESSING, KE_PROCESSING_DONE, KE_CONFIRMATION, then
     * KE_WAITING_OTHER_OK or straight to KE_DONE.
     */
    private void nextStep() {
        switch (state) {
            case KE_IDLE -> {
                Log.d(TAG, "KE_idle");
            }
            case KE_CONNECTING -> {
                Log.d(TAG, "KE_connecting");
                // Holding the peer's certificate passes through KE_WAITING_CERT into
                // KE_PRE_PROCESSING in a single call.
                if (haveCert) {
                    setState(KeyExchangeState.KE_WAITING_CERT);
                    nextStep();
                } else {
                    Log.d(TAG, "KE_other_busy");
                }
            }
            case KE_OTHER_IS_BUSY -> {
                Log.d(TAG, "KE_other_busy");
            }
            case KE_WAITING_CERT -> {
                Log.d(TAG, "KE_waiting_cert");
                if (haveCert) {
                    setState(KeyExchangeState.KE_PRE_PROCESSING);
                    nextStep();
                } else {
                    Log.d(TAG, "KE_waiting_cert - waiting for haveCert");
                }
            }
            case KE_PRE_PROCESSING -> {
                Log.d(TAG, "KE_pre_processing");
                // ECDH waits until the peer confirms it holds our certificate, so neither side
                // moves on before the other can derive the key too.
                if (otherHasCert) {
                    // processCertificate may already have failed the state with its own reason.
                    // The assignment below then only changes the field, because setState returns
                    // early and the status already sent keeps the first reason.
                    boolean success = processCertificate();
                    if (success) {
                        sendResultMessage(35, addr, exchangeId);
                        keyDone = true;
                    } else {
                        Log.d(TAG, "KE_processing_failed");
                        errorReason = KeyExchangeStatusType.COULD_NOT_FETCH_CERT;
                        setState(KeyExchangeState.KE_FAILED);
                        return;
                    }
                    setState(KeyExchangeState.KE_PROCESSING_DONE);
                    nextStep();
                } else {
                    Log.d(TAG, "KE_pre_processing - waiting for otherHasCert");
                }
            }
            case KE_PROCESSING_DONE -> {
                // Once both keys are done, the responder generates its 10 random bytes and sends
                // the first confirmation; the initiator waits for it in KE_CONFIRMATION.
                if (otherKeyDone) {
                    Log.d(TAG, "KE_processing_done");
                    setState(KeyExchangeState.KE_CONFIRMATION);
                    if (!initiator) {
                        ourRandom = CryptoHelper.secureRandom(10);
                        sendConfirmationMessageWithRandom(ourRandom);
                    }
                    nextStep();
                } else {
                    Log.d(TAG, "KE_processing_done - waiting for otherKeyDone");
                }
            }
            // Ends in KE_DONE when the peer has confirmed as well, or in KE_WAITING_OTHER_OK while
            // its type 36 is still outstanding.
            case KE_CONFIRMATION -> {
                Log.d(TAG, "KE_confirmation");
                if (confirmed) {
                    if (otherConfirmed) {
                        setState(KeyExchangeState.KE_DONE);
                    } else {
                        setState(KeyExchangeState.KE_WAITING_OTHER_OK);
                    }
                } else {
                    Log.d(TAG, "KE_confirmation - waiting for confirmed");
                }
            }
            case KE_WAITING_OTHER_OK -> {
                if (otherConfirmed) {
                    Log.d(TAG, "KE_waiting_other_ok - received DONE, completing");
                    setState(KeyExchangeState.KE_DONE);
                } else {
                    Log.d(TAG, "KE_waiting_other_ok - still waiting for DONE message");
                }
            }
            case KE_FAILED -> {
                Log.d(TAG, "KE_failed");
            }
        }
    }



    /**
     * Checks that initRandom (from our own init frame, or the peer's) and our key set exist,
     * verifies the peer's certificate against our root key, runs ECDH and derives the connection
     * key. Returns false on any failure; some paths also set KE_FAILED with their own reason.
     */
    private boolean processCertificate() {
        if (initRandom == null) {
            Log.e(TAG, "initRandom is NULL in processCertificate! initiator=" + initiator);
            errorReason = KeyExchangeStatusType.COULD_NOT_FETCH_CERT;
            setState(KeyExchangeState.KE_FAILED);
            return false;
        }
        if (ourNks == null) {
            Log.e(TAG, "ourNks is null - no certificate available");
            return false;
        }

        // The peer's certificate must be signed by the root key held in our own key set, so both
        // nodes need certificates from the same CA.
        if (!verifyCertificate(otherCert, ourNks.rootPublicKeyX, ourNks.rootPublicKeyY)) {
            Log.d(TAG, "Failed to verify certificate");
            errorReason = KeyExchangeStatusType.CERT_DOES_NOT_MATCH;
            setState(KeyExchangeState.KE_FAILED);
            return false;
        }

        agreedValue = performECDH(otherCert, ourNks.nodePrivateKey);
        if (agreedValue == null) {
            Log.e(TAG, "ECDH failed");
            return false;
        }

        deriveKeys();
        keyDone = true;
        return true;
    }

    /**
     * Rebuilds the signed bytes in this fixed order: caId, guid, certNum, expiration, nodeX,
     * nodeY; then checks the signature (r, s) against the root key with CryptoHelper.ecdsaVerify.
     * ByteArrayOutputStream.write(int) stores only the low 8 bits, so caId and certNum take one
     * byte each.
     */
    private boolean verifyCertificate(Certificate cert, byte[] rootX, byte[] rootY) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(cert.caId);
        bos.write(cert.guid, 0, cert.guid.length);
        bos.write(cert.certNum);
        bos.write(cert.expiration, 0, cert.expiration.length);
        bos.write(cert.nodeX, 0, cert.nodeX.length);
        bos.write(cert.nodeY, 0, cert.nodeY.length);

        byte[] data = bos.toByteArray();
        return CryptoHelper.ecdsaVerify(rootX, rootY, data, cert.r, cert.s);
    }

    private byte[] performECDH(Certificate peerCert, byte[] ourPrivateKey) {
        // Reverse the byte order of the private key
        byte[] internalPrivKey = new byte[21];
        // Reversed into a 21-byte copy before CryptoHelper.ecdhAgree; ourPrivateKey must hold at
        // least 21 bytes, and only the first 21 are used.
        for (int i = 0; i < 21; i++) {
            internalPrivKey[i] = ourPrivateKey[20 - i];
        }

        return CryptoHelper.ecdhAgree(internalPrivKey, peerCert.nodeX, peerCert.nodeY);
    }

    /**
     * The key is the first 16 bytes of SHA-1(initRandom || SHA-1(agreedValue)). With 20-byte
     * initRandom and a 20-byte hash, keyData is 40 bytes, and the 20-byte digest is cut to 16.
     * Both sides use the initiator's random, so they reach the same key.
     */
    private void deriveKeys() {
        byte[] agreedHash = CryptoHelper.sha1(agreedValue);

        byte[] keyData = new byte[initRandom.length + agreedHash.length];
        System.arraycopy(initRandom, 0, keyData, 0, initRandom.length);
        System.arraycopy(agreedHash, 0, keyData, initRandom.length, agreedHash.length);

        byte[] fullKey = CryptoHelper.sha1(keyData);
        // The DSecConnection also receives the initiator flag and the peer address.
        byte[] connectionKey = Arrays.copyOf(fullKey, 16);

        // Store connection; it is handed out by getCompletedConnection
        pendingConnection = new DSecConnection(addr, caId, connectionKey, initiator);
    }

    // ============ UTILITY METHODS ============

    private String bytesToHex(byte[] bytes) {
        // Used only to format bytes for logs.
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    // ============ MESSAGE SENDING METHODS ============

    private void sendExchangeInitMessage() {

        // Layout: type 1, exchange id, caId, 0x01, then 20 fresh random bytes, which is exactly
        // the 24 bytes handleInitMessage requires.
        int bufferSize = 24;
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize).order(ByteOrder.LITTLE_ENDIAN);

        buffer.put((byte) 1);
        buffer.put(exchangeId);
        buffer.put(caId);
        buffer.put((byte) 0x01);

        // Generate and store initRandom (20 bytes)
        initRandom = CryptoHelper.secureRandom(20);
        buffer.put(initRandom);

        // Store the full message for retry
        byte[] messageWithoutHeader = buffer.array();

        // Kept for resending by tick; a resend carries the same random, so the key both sides
        // derive is unaffected.
        initMessageData = messageWithoutHeader;

        callback.outToWorld(ourAddress, addr, 135, messageWithoutHeader);

        Log.d(TAG, String.format("Sent exchange init message to 0x%08X, eid=%d, size=%d",
                addr, exchangeId, bufferSize));
    }

    /**
     * Sends our whole certificate each time it is called, as type-17 frames with at most
     * maxFragmentSize payload bytes each; the offset goes into a single byte, so only offsets up
     * to 255 fit. ourNks must already be set.
     */
    private void sendCertificate() {
        byte[] certData = ourNks.certData;
        int offset = 0;

        while (offset < certData.length) {
            int remaining = certData.length - offset;
            int fragmentSize = Math.min(maxFragmentSize, remaining);

            ByteBuffer buffer = ByteBuffer.allocate(4 + fragmentSize).order(ByteOrder.LITTLE_ENDIAN);
            buffer.put((byte) 17);
            buffer.put(exchangeId);
            buffer.put((byte) maxFragmentSize);
            buffer.put((byte)(offset & 0xFF));
            buffer.put(certData, offset, fragmentSize);

            callback.outToWorld(ourAddress, addr, 135, buffer.array());

            Log.d(TAG, String.format("Sent cert fragment o=%d s=%d ml=%d",
                    offset, fragmentSize, maxFragmentSize));
            offset += fragmentSize;
        }
    }


    /**
     * Builds the 2-byte control frame (type, exchange id) used for every signal except init,
     * certificate and confirmation frames; both values are cut to their low byte.
     */
    private void sendResultMessage(int resultCode, int dest, int expId) {

        int size = 2;
        byte[] message = new byte[size];
        message[0] = (byte)resultCode;
        message[1] = (byte)expId;

        callback.outToWorld(ourAddress, dest, 135, message);
        Log.d(TAG, String.format("Sent result message to %08X, type=%d, eid=%d",
                dest, resultCode, expId));
    }

    /**
     * Encrypts our 16-bit address and 10 random bytes under the new connection, with the header
     * {18, exchange id} as associated data, and sends header plus ciphertext. Any failure fails
     * the exchange as COULD_NOT_FETCH_CERT.
     */
    private void sendConfirmationMessageWithRandom(byte[] random) {
        if (pendingConnection == null) {
            Log.e(TAG, "Cannot send confirmation - pendingConnection is null");
            errorReason = KeyExchangeStatusType.COULD_NOT_FETCH_CERT;
            setState(KeyExchangeState.KE_FAILED);
            return;
        }

        byte[] plaintext = new byte[12];
        // addr is 16-bit
        plaintext[0] = (byte)((ourAddress >> 8) & 0xFF);
        // Only the low 16 bits of ourAddress are sent: 0x1234 becomes the bytes 0x12, 0x34.
        plaintext[1] = (byte)(ourAddress & 0xFF);
        // Only the first 10 bytes of random are used, so it must hold at least 10.
        System.arraycopy(random, 0, plaintext, 2, 10); // random is 10 bytes

        byte[] header = new byte[] { (byte) 18, exchangeId };

        byte[] encrypted = pendingConnection.encryptKexConfirmation(plaintext, header);

        if (encrypted == null) {
            Log.e(TAG, "Failed to encrypt confirmation message");
            errorReason = KeyExchangeStatusType.COULD_NOT_FETCH_CERT;
            setState(KeyExchangeState.KE_FAILED);
            return;
        }

        ByteBuffer buffer = ByteBuffer.allocate(2 + encrypted.length);
        buffer.put((byte) 18);
        buffer.put(exchangeId);
        buffer.put(encrypted);

        byte[] messageData = buffer.array();
        // Stored so tick and handleConfirmMessage can resend the same ciphertext without
        // encrypting again.
        lastConfirmationMessageData = messageData;

        callback.outToWorld(ourAddress, addr, 135, messageData);
        Log.d(TAG, "Sent confirmation message");
    }

    /**
     * Does nothing when the state is unchanged: no timer restart and no report. Otherwise it
     * clears retries, arms the new state's timer (10 s connecting, 30 s busy, 20 s processing
     * done, 4 s for the other active states), reports the change, and on failure tells the peer
     * with type 255.
     */
    private void setState(KeyExchangeState newState) {
        if (state == newState) return;
        state = newState;
        stateStartTime = System.currentTimeMillis();
        retryCount = 0;

        KeyExchangeStatusData data;

        switch (state) {
            case KE_CONNECTING -> {
                setTimeout(10000L);
                data = new KeyExchangeStatusDataInProgress(retryCount, getProgressPercent());
            }
            case KE_OTHER_IS_BUSY -> {
                setTimeout(30000L);
                data = new KeyExchangeStatusDataInProgress(retryCount, getProgressPercent());
            }
            case KE_WAITING_CERT -> {
                setTimeout(4000L);
                data = new KeyExchangeStatusDataInProgress(retryCount, getProgressPercent());
            }
            case KE_PRE_PROCESSING -> {
                setTimeout(4000L);
                data = new KeyExchangeStatusDataInProgress(retryCount, getProgressPercent());
            }
            case KE_PROCESSING_DONE -> {
                setTimeout(20000L);
                data = new KeyExchangeStatusDataInProgress(retryCount, getProgressPercent());
            }
            case KE_CONFIRMATION -> {
                setTimeout(4000L);
                data = new KeyExchangeStatusDataInProgress(retryCount, getProgressPercent());
            }
            case KE_WAITING_OTHER_OK -> {
                setTimeout(4000L);
                data = new KeyExchangeStatusDataInProgress(retryCount, getProgressPercent());
            }
            case KE_DONE -> {
                // KE_IDLE, KE_DONE and KE_FAILED arm no timer; tick ignores those states anyway.
                data = new KeyExchangeStatusDataDone(System.currentTimeMillis() - startTime);
            }
            case KE_IDLE -> {
                data = new KeyExchangeStatusDataWaiting();
            }
            case KE_FAILED -> {
                // Each failure path sets errorReason before calling; the default branch throws for
                // any reason without a status type here.
                switch (errorReason) {
                    case TIMEOUT -> {
                        data = new KeyExchangeStatusDataTimeout();
                    }
                    case COULD_NOT_FETCH_CERT -> {
                        data = new KeyExchangeStatusDataCouldNotFetchCert();
                    }
                    case CERT_DOES_NOT_MATCH -> {
                        data = new KeyExchangeStatusDataCertDoesNotMatch();
                    }
                    case REMOTE_REJECTED -> {
                        data = new KeyExchangeStatusDataRemoteRejected();
                    }
                    default -> throw new RuntimeException("Error reason not set");

                }
            }
            default -> throw new IncompatibleClassChangeError();
        }

        Log.d(TAG, getStateName(state));
        if (callback != null) {

            KeyExchangeStatus status = new KeyExchangeStatus(this.addr, caId & 0xFF, exchangeId & 0xFF, KE_STATEREPORTING_CHANGE, state, data);
            callback.keyExchangeStatus(status);
        }

        if (state == KeyExchangeState.KE_DONE) {
            if (pendingConnection != null) {
                // Connection already stored in this.pendingConnection
                Log.d(TAG, "SUCCESS");
            }
        } else if (state == KeyExchangeState.KE_FAILED) {
            Log.d(TAG, "FAIL");
            // For initiator: addr is set from doKeyExchange. For responder: addr is set from the init message.
            if (addr != 0) { // Only send failure message if we know the target address
                // An addr of 0 is treated as no known peer, so no type 255 goes out.
                sendResultMessage(255, addr, exchangeId);
            }
        }
    }

    /**
     * Fixed progress figures for the status reports; KE_FAILED and KE_DONE both report 100.
     */
    private int getProgressPercent() {
        // Progress percentage based on current state
        return switch (state) {
            case KE_IDLE -> 0;
            case KE_CONNECTING -> 10;
            case KE_OTHER_IS_BUSY -> 10;
            case KE_WAITING_CERT -> 30;
            case KE_PRE_PROCESSING -> 50;
            case KE_PROCESSING_DONE -> 70;
            case KE_CONFIRMATION -> 90;
            case KE_WAITING_OTHER_OK -> 95;
            case KE_FAILED, KE_DONE -> 100;
            default -> throw new IncompatibleClassChangeError();
        };
    }

    /**
     * Call periodically with a time from the same clock as System.currentTimeMillis, since
     * stateStartTime is set from it. Idle, done and failed exchanges are left alone; otherwise the
     * 120 s overall limit is checked first, then the current state's timer.
     */
    public void tick(long currentTime) {
        if (state == KeyExchangeState.KE_IDLE || state == KeyExchangeState.KE_DONE ||
                state == KeyExchangeState.KE_FAILED) {
            return;
        }
        // A zero start time is replaced by the first tick's time, so the 120 s limit counts from
        // then.
        if (exchangeStartTime == 0) exchangeStartTime = currentTime;
        if (currentTime - exchangeStartTime > 120000L) {
            Log.w(TAG, "Full exchange timeout exceeded");
            errorReason = KeyExchangeStatusType.TIMEOUT;
            setState(KeyExchangeState.KE_FAILED);
            return;
        }
        if (!timeoutEnabled || currentTime - stateStartTime < currentTimeout) return;

        switch (state) {
            case KE_CONNECTING, KE_OTHER_IS_BUSY -> {
                // The initiator resends its stored init frame on every timeout, the first
                // included. With the 10 s connect timer, then 30 s timers and 3 retries, timeouts
                // fall at 10, 40, 70 and 100 s, and the one at 100 s fails the exchange.
                if (initiator && initMessageData != null) {
                    callback.outToWorld(ourAddress, addr, 135, initMessageData);
                    Log.d(TAG, String.format("Resent exchange init message to 0x%08X, eid=%d", addr, exchangeId));
                }
                if (!retryProcess(2, 3, 30000L)) {
                    Log.w(TAG, String.format("Timeout in state %s, retries exhausted", getStateName(state)));
                    errorReason = KeyExchangeStatusType.TIMEOUT;
                    setState(KeyExchangeState.KE_FAILED);
                }
            }
            case KE_WAITING_CERT -> {
                if (!retryProcess(2, 5, 4000L)) {
                    Log.w(TAG, String.format("Timeout in state %s, retries exhausted", getStateName(state)));
                    errorReason = KeyExchangeStatusType.TIMEOUT;
                    setState(KeyExchangeState.KE_FAILED);
                }
            }
            case KE_PRE_PROCESSING -> {
                // Both processing states ask the peer with a type-3 status request, which
                // handleStatusRequest answers.
                if (!retryProcess(3, 5, 4000L)) {
                    Log.d(TAG, "KE_pre_processing_failed");
                    errorReason = KeyExchangeStatusType.TIMEOUT;
                    setState(KeyExchangeState.KE_FAILED);
                }
            }
            case KE_PROCESSING_DONE -> {
                if (!retryProcess(3, 5, 20000L)) {
                    Log.w(TAG, String.format("Timeout in state %s, retries exhausted", getStateName(state)));
                    errorReason = KeyExchangeStatusType.TIMEOUT;
                    setState(KeyExchangeState.KE_FAILED);
                }
            }
            case KE_CONFIRMATION -> {
                // A responder that has sent its confirmation resends the encrypted frame itself,
                // from the second timeout on, for up to five rounds; an initiator (or a responder
                // without a stored frame) reminds the peer with type 35 instead.
                if (!initiator && lastConfirmationMessageData != null) {
                    if (retryCount < 5) {
                        if (retryCount > 0) {
                            Log.d(TAG, String.format("KE_confirmation - retry %d, resending confirmation to %04X", retryCount, addr));
                            callback.outToWorld(ourAddress, addr, 135, lastConfirmationMessageData);
                            KeyExchangeStatus status = new KeyExchangeStatus(addr, caId & 0xFF, exchangeId & 0xFF, KE_STATEREPORTING_RETRY, state, new KeyExchangeStatusDataInProgress(retryCount, getProgressPercent()));
                            callback.keyExchangeStatus(status);
                        }
                        retryCount++;
                        setTimeout(4000L);
                    } else {
                        Log.w(TAG, String.format("Timeout in state %s, retries exhausted", getStateName(state)));
                        errorReason = KeyExchangeStatusType.TIMEOUT;
                        setState(KeyExchangeState.KE_FAILED);
                    }
                } else {
                    if (!retryProcess(35, 5, 4000L)) {
                        Log.w(TAG, String.format("Timeout in state %s, retries exhausted", getStateName(state)));
                        errorReason = KeyExchangeStatusType.TIMEOUT;
                        setState(KeyExchangeState.KE_FAILED);
                    }
                }
            }
            case KE_WAITING_OTHER_OK -> {
                // Resends our confirmation from the second timeout on. With 4 s timers, the fifth
                // resend round ends at 20 s, and the timeout at 24 s declares the exchange done
                // without the peer's type 36.
                if (retryCount < 5) {
                    Log.d(TAG, String.format("KE_waiting_other_ok - retry %d, resending confirmation to %04X", retryCount, addr));
                    if (retryCount > 0 && lastConfirmationMessageData != null) {
                        callback.outToWorld(ourAddress, addr, 135, lastConfirmationMessageData);
                    }
                    if (retryCount > 0 && callback != null) {
                        KeyExchangeStatus status = new KeyExchangeStatus(addr, caId & 0xFF, exchangeId & 0xFF, KE_STATEREPORTING_RETRY, state, new KeyExchangeStatusDataInProgress(retryCount, getProgressPercent()));
                        callback.keyExchangeStatus(status);
                    }
                    retryCount++;
                    setTimeout(4000L);
                } else {
                    Log.d(TAG, "KE_waiting_other_ok - retries exhausted, assuming success");
                    setState(KeyExchangeState.KE_DONE);
                }
            }
            default -> Log.w(TAG, "tick: unexpected state " + state);
        }
    }

    private String getStateName(KeyExchangeState state) {
        return switch (state) {
            case KE_IDLE -> "KE_idle";
            case KE_CONNECTING -> "KE_connecting";
            case KE_OTHER_IS_BUSY -> "KE_other_is_busy";
            case KE_WAITING_CERT -> "KE_waiting_cert";
            case KE_PRE_PROCESSING -> "KE_pre_processing";
            case KE_PROCESSING_DONE -> "KE_processing_done";
            case KE_CONFIRMATION -> "KE_confirmation";
            case KE_WAITING_OTHER_OK -> "KE_waiting_other_ok";
            case KE_FAILED -> "KE_processing_failed";
            case KE_DONE -> "KE_done";
            default -> throw new IncompatibleClassChangeError();
        };
    }


    // Getters
    public KeyExchangeState getState() {
        // The state alone tells whether the exchange has finished; KE_DONE is success.
        return state;
    }


    public int getAddr() {
        return addr;
    }

    public byte getCaId() {
        return caId;
    }

    /**
     * Non-null as soon as deriveKeys has run, which is before the confirmation round finishes;
     * only KE_DONE means both sides have confirmed.
     */
    public DSecConnection getCompletedConnection() {
        return pendingConnection;
    }

    /**
     * The numeric values appear only in logs and status reports; 6 and 10 are unassigned, and
     * KE_CONFIRMATION (9) comes before KE_WAITING_OTHER_OK (8) in the flow despite the numbers.
     * State checks in the class compare constants, never values.
     */
    public enum KeyExchangeState {
        KE_IDLE(1),
        KE_CONNECTING(2),
        KE_OTHER_IS_BUSY(3),

        KE_WAITING_CERT(4),
        KE_PRE_PROCESSING(5),

        KE_PROCESSING_DONE(7),
        KE_WAITING_OTHER_OK(8),
        KE_CONFIRMATION(9),

        KE_FAILED(11),
        KE_DONE(12);

        private final int value;

        KeyExchangeState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the constants; returns null for any unassigned value such as 6 or 10.
         */
        public static KeyExchangeState fromValue(int value) {
            for (KeyExchangeState state : KeyExchangeState.values()) {
                if (state.getValue() == value) {
                    return state;
                }
            }
            return null;
        }
    }

}
