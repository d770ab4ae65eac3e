package com.lorvinex.security;

/**
 * Shared protocol constants. The timeout values are milliseconds, e.g. 2*60*1000 = 120000 for a
 * full exchange.
 */
public class DSec {

    /**
     * Maximum time to wait for a complete key exchange from the first message to the last confirmation.
     */
    public static final int DEFAULT_TIMEOUT_FULL_EXCHANGE = 2*60*1000;

    /**
     * Time to wait between successful key exchanges
     */
    public static final int DEFAULT_TIMEOUT_SUCCESSFUL_EXCHANGE_COOLDOWN = 60*1000;

    /**
     * Number of initial key exchange requests sent in a row.
     */
    public static final int DEFAULT_RETRIES_EXCHANGE_INIT = 3;
    /**
     * Time to wait between initial key exchange requests.
     */
    public static final int DEFAULT_TIMEOUT_EXCHANGE_RETRY = 30*1000;
    /**
     * Time to wait between first and second initial key exchange requests.
     */
    public static final int DEFAULT_TIMEOUT_EXCHANGE_FIRST_RETRY = 10*1000;

    /**
     * Key exchange intermediate phase (cert request, cert transfer, confirmation) wait timeout
     */
    public static final int DEFAULT_TIMEOUT_EXCHANGE_PHASE = 3*1000;

    /**
     * Maximum receive errors during an incoming key exchange.
     */
    public static final int DEFAULT_MAX_RECEIVE_ERRORS = 5;

    /**
     * Maximum time to wait for remote send request before timeout
     */
    public static final int DEFAULT_TIMEOUT_WAIT_OTHER_OK = 4*1000;

    /**
     * Maximum time to wait for confirmation after sending cert
     */
    public static final int DEFAULT_TIMEOUT_WAIT_CONFIRMATION = 4*1000;
    /**
     * Maximum time to wait for remote key confirmation before timeout
     */
    public static final int DEFAULT_TIMEOUT_KEY_DONE = 20*1000;

    /**
     * Field lengths in bytes. CERTIFICATE_LENGTH must stay equal to DSecJNI.NODE_CERT_LENGTH.
     */
    public static final int NODE_KEY_SET_LENGTH = 224;
    public static final int CERTIFICATE_LENGTH = 96;
    public static final int ECC_POINT_LENGTH = 21;
    public static final int ECDH_AGREEDVALUE_LENGTH = 24;
    public static final int NODE_PRIVATE_KEY_LENGTH = 64;
    public static final int ROOT_PUBLIC_KEY_LENGTH = 64;

    /**
     * Matches the 16-byte session key that DSecConnection copies and serializes.
     */
    public static final int KEY_LENGTH = 16;
    public static final int DEFAULT_MAX_RETRY_COUNT = 3;
    public static final int DEFAULT_RETRIES_CERT_ACK = 5;
    public static final int DEFAULT_RETRIES_EXCHANGE_CERT = 5;
    public static final int DEFAULT_RETRIES_CONFIRMATION = 5;
    public static final int DEFAULT_RETRIES_KEY_DONE = 5;
    public static final int DEFAULT_TIMEOUT_CERT_ACK = 4000;
    public static final int DEFAULT_TIMEOUT_EXCHANGE_CERT = 4000;
    /**
     * Active Message type used for key exchange messages.
     */
    public static final int DSEC_KEYEXCHANGE_AM = 0x87;

    /**
     * Result codes: zero is success and every failure is negative.
     */
    public static final int SUCCESS = 0;
    public static final int FAIL = -1;
    public static final int EALREADY = -2;
    public static final int EBUSY = -3;

    /**
     * Modes combine as bits: DSEC_AUTHCRYPT (3) is DSEC_AUTH (1) | DSEC_CRYPT (2).
     */
    public static final int DSEC_NONE = 0;
    public static final int DSEC_AUTH = 1;
    public static final int DSEC_CRYPT = 2;
    public static final int DSEC_AUTHCRYPT = 3;

    /**
     * KEY_EXCHANGE_CERT has the same value as DSecJNI.KEY_EXCHANGE_DATA.
     */
    public static final int KEY_EXCHANGE_INIT = 0x01;
    public static final int KEY_EXCHANGE_REQ_CERT = 0x02;
    public static final int KEY_EXCHANGE_REQ_STATUS = 0x03;
    public static final int KEY_EXCHANGE_CERT = 0x11;
    public static final int KEY_EXCHANGE_CONFIRM = 0x12;

    public static final int KEY_EXCHANGE_CERT_DONE = 0x22;
    public static final int KEY_EXCHANGE_BUSY = 0x21;
    public static final int KEY_EXCHANGE_UNSUPPORTED_KEY = 0x31;
    public static final int KEY_EXCHANGE_ERROR = 0x30;
    public static final int KEY_EXCHANGE_PROC_OK = 0x23;
    public static final int KEY_EXCHANGE_DONE = 0x24;

    /**
     * Same value as KEY_EXCHANGE_REQ_CERT, so the two cannot be told apart by value alone.
     */
    public static final int KEY_EXCHANGE_START = 0x02;
    /* Internal use */
    public static final int KEY_EXCHANGE_FAILED = 0xFF, KEY_EXCHANGE_UNKNOWN = 0xdd;
}
