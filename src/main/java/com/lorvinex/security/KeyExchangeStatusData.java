/*
 * Describes the state of a key exchange for display. Each status is a record that implements the
 * interface, returns its matching enum constant from getType, and builds a readable English
 * sentence in describe. Only the done and in-progress records carry data: a duration, a retry
 * count and a percentage. Because the interface extends Serializable, these values can be passed
 * wherever Java serialization is used.
 */
package com.lorvinex.security;

import java.io.Serializable;
import java.util.Locale;

/**
 * Callers can switch on getType instead of testing record classes; describe gives the matching
 * user-facing text.
 */
public interface KeyExchangeStatusData extends Serializable {
    KeyExchangeStatusType getType();
    String describe();

    enum KeyExchangeStatusType {
        WAITING, DONE, IN_PROGRESS, CERT_DOES_NOT_MATCH, COULD_NOT_FETCH_CERT, TIMEOUT, REMOTE_REJECTED
    }

    record KeyExchangeStatusDataWaiting() implements KeyExchangeStatusData {
        @Override
        public KeyExchangeStatusType getType() {
            return KeyExchangeStatusType.WAITING;
        }

        @Override
        public String describe() {
            return "Waiting for key exchange to start...";
        }
    }

    record KeyExchangeStatusDataDone(long totalDurationInMs) implements KeyExchangeStatusData {
        @Override
        public KeyExchangeStatusType getType() {
            return KeyExchangeStatusType.DONE;
        }

        @Override
        public String describe() {
            // Integer division truncates, so 2999 ms is reported as 2 seconds and anything under
            // 1000 ms as 0 seconds.
            return String.format(Locale.US, "Key exchange completed in %d seconds",
                    (int) (totalDurationInMs / 1000));
        }
    }

    record KeyExchangeStatusDataInProgress(int retryCount, int percentage) implements KeyExchangeStatusData {
        @Override
        public KeyExchangeStatusType getType() {
            return KeyExchangeStatusType.IN_PROGRESS;
        }

        @Override
        public String describe() {
            // Locale.US keeps digit formatting fixed, and %% prints a literal percent sign; for
            // example, percentage 40 and retryCount 2 give "Key exchange in progress... 40% (retry
            // #2)".
            return String.format(Locale.US, "Key exchange in progress... %d%% (retry #%d)", percentage, retryCount);
        }
    }

    record KeyExchangeStatusDataCertDoesNotMatch() implements KeyExchangeStatusData {
        @Override
        public KeyExchangeStatusType getType() {
            return KeyExchangeStatusType.CERT_DOES_NOT_MATCH;
        }

        @Override
        public String describe() {
            return "Certificate does not match expected value";
        }
    }

    record KeyExchangeStatusDataCouldNotFetchCert() implements KeyExchangeStatusData {
        @Override
        public KeyExchangeStatusType getType() {
            return KeyExchangeStatusType.COULD_NOT_FETCH_CERT;
        }

        @Override
        public String describe() {
            return "Could not fetch certificate";
        }
    }

    record KeyExchangeStatusDataTimeout() implements KeyExchangeStatusData {
        @Override
        public KeyExchangeStatusType getType() {
            return KeyExchangeStatusType.TIMEOUT;
        }

        @Override
        public String describe() {
            return "Key exchange timed out";
        }
    }

    record KeyExchangeStatusDataRemoteRejected() implements KeyExchangeStatusData {
        @Override
        public KeyExchangeStatusType getType() {
            return KeyExchangeStatusType.REMOTE_REJECTED;
        }

        @Override
        public String describe() {
            return "Device declined the key exchange";
        }
    }

}
