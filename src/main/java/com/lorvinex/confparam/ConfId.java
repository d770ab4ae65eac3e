/*
 * Holds the numeric ids of device configuration parameters as long constants grouped by area. It
 * also holds ParamConst, an immutable record of one parameter's id, sequence number, flags, name
 * and help text. The dialogs compare a parameter's getId() against these constants to change
 * behaviour, as the hex editor does for CONFID_DEVICE_MODEL. Every constant shown has a distinct
 * value.
 */
package com.lorvinex.confparam;

public class ConfId {
    // Identification
    public static final long CONFID_IDENT_TIMESTAMP = 0x102;
    public static final long CONFID_IDENT_UIDHASH = 0x103;
    /**
     * The hex edit dialog checks for this id to validate input with ConfDeviceModel and to
     * describe the typed value instead of showing a range.
     */
    public static final long CONFID_DEVICE_MODEL = 0x2043;

    public static final long CONFID_UPTIME = 0x104;
    public static final long CONFID_IS_DEVICE_CLAIMED = 0x207a;

    // Radio
    public static final long CONFID_RADIO_CHANNEL = 0x200;
    public static final long CONFID_SECONDARY_RADIO_POWER = 0x204;
    public static final long CONFID_CC1200_RADIO_FREQUENCY = 0x206;

    // Bootloader
    public static final long CONFID_BOOT_LOCK_FUSE_BITS = 0xff;

    // Meta
    public static final long CONFID_MOTE_SW_VERSION = 0x2012;
    /**
     * The major, minor and bugfix parts use consecutive ids, 0x2040 to 0x2042.
     */
    public static final long CONFID_MOTE_SW_VERSION_MAJOR = 0x2040;
    public static final long CONFID_MOTE_SW_VERSION_MINOR = 0x2041;
    public static final long CONFID_MOTE_SW_VERSION_BUGFIX = 0x2042;
    public static final long CONFID_MOTE_LINK_QUALITY = 0x2013;
    public static final long CONFID_MOTE_START_PIR_TIME = 0x2014;
    public static final long CONFID_MOTE_STOP_PIR_TIME = 0x2015;
    public static final long CONFID_MOTE_MULTIPLE_PICTURES = 0x2017;

    // Guard settings
    public static final long CONFID_MOTE_GUARD_MON_START = 0x2026;
    public static final long CONFID_MOTE_GUARD_MON_STOP = 0x2027;
    public static final long CONFID_MOTE_GUARD_TUE_START = 0x2028;
    public static final long CONFID_MOTE_GUARD_TUE_STOP = 0x2029;
    public static final long CONFID_MOTE_GUARD_WED_START = 0x202a;
    public static final long CONFID_MOTE_GUARD_WED_STOP = 0x202b;
    public static final long CONFID_MOTE_GUARD_THU_START = 0x202c;
    public static final long CONFID_MOTE_GUARD_THU_STOP = 0x202d;
    public static final long CONFID_MOTE_GUARD_FRI_START = 0x202e;
    public static final long CONFID_MOTE_GUARD_FRI_STOP = 0x202f;
    public static final long CONFID_MOTE_GUARD_SAT_START = 0x2030;
    public static final long CONFID_MOTE_GUARD_SAT_STOP = 0x2031;
    public static final long CONFID_MOTE_GUARD_SUN_START = 0x2032;
    public static final long CONFID_MOTE_GUARD_SUN_STOP = 0x2033;

    public static final long CONFID_MOTE_TZ = 0x2020;

    public static final long CONFID_MAX_DAY_EXP_TIME_US = 0x2047;
    public static final long CONFID_MAX_NGIHT_EXP_TIME_US = 0x2048;

    // Modem
    public static final long CONFID_MODEM_SERVER_PORT = 0x1004;
    public static final long CONFID_MODEM_OPERATOR = 0x100f;
    public static final long CONFID_MODEM_REG_STATUS = 0x1010;
    public static final long CONFID_MODEM_CURRENT_SIM = 0x1013;
    public static final long CONFID_MODEM_ENABLE_CHAP_AUTH = 0x1015;
    public static final long CONFID_MODEM_RSSI = 0x1005;
    public static final long CONFID_MODEM_BER = 0x100b;

    public static final long CONFID_MODEM_INT_SIM = 0x100c;

    // Camera
    public static final long CONFID_CAMERA_THUMB_PIC_QUALITY = 0x2200;
    public static final long CONFID_CAMERA_FULL_PIC_QUALITY = 0x2201;

    /**
     * Immutable description of one parameter; every field is final and set only by the
     * constructor.
     */
    public static class ParamConst {
        public final long value;
        public final String name;
        public final boolean read_only;
        public final int seq_no;
        public final String doc;
        public final boolean advanced;
        public final boolean dev;

        /**
         * The argument order differs from the field declarations: seq_no comes before read_only,
         * and name and doc come last.
         */
        public ParamConst(long value, int seq_no, boolean read_only, boolean advanced, boolean dev, String name, String doc) {
            this.value = value;
            this.seq_no = seq_no;
            this.read_only = read_only;
            this.advanced = advanced;
            this.dev = dev;
            this.name = name;
            this.doc = doc;
        }

        /**
         * Prints fields in constructor argument order, so the text reads like a constructor call,
         * such as ParamConst(258, 1, false, false, false, "name", "doc"). Name and doc are quoted
         * without escaping, and a null prints as "null" inside the quotes.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ParamConst(").append(value);
            sb.append(", ").append(seq_no);
            sb.append(", ").append(read_only);
            sb.append(", ").append(advanced);
            sb.append(", ").append(dev);
            sb.append(", ").append("\"").append(name).append("\"");
            sb.append(", ").append("\"").append(doc).append("\"");
            sb.append(")");
            return sb.toString();
        }
    }
}
