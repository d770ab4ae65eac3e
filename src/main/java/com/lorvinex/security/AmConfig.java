/*
 * Holds one security setting: a number am, a SecurityMode, a caId byte and a maximum payload
 * length. SecurityMode maps each mode to a numeric code through getMode.
 */
package com.lorvinex.security;

public class AmConfig {

    public enum SecurityMode {
        DSEC_NONE(0x00),
        DSEC_AUTH(0x01),
        DSEC_CRYPT(0x02),
        /**
         * The code 0x03 is the bitwise OR of the codes for AUTH (0x01) and CRYPT (0x02).
         */
        DSEC_AUTHCRYPT(0x03);

        private int mode = 0x00;

        private SecurityMode(int mode) {
            this.mode = mode;
        }

        public int getMode() { return mode; }
    }

    public int am = 0x00;
    public SecurityMode mode;
    public byte caId;
    public int maxPayloadLength;

    public AmConfig(int am, SecurityMode mode, byte caId, int maxPayloadLength) {
        this.am = am;
        this.mode = mode;
        this.caId = caId;
        this.maxPayloadLength = maxPayloadLength;
    }
}
