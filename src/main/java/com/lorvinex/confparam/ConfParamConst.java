/*
 * Collects the numeric codes of the configuration protocol: message kinds, error codes and
 * parameter type codes. Helpers name type and error codes for display and sort types into
 * families. Each TYPE_V_ code is its base TYPE_ code plus 0x80, e.g. TYPE_UINT32 0x13 and
 * TYPE_V_UINT32 0x93, and every helper treats both codes of a pair alike.
 */
package com.lorvinex.confparam;

public class ConfParamConst {

    public static final int AMID_CONF = 0x90;

    /**
     * Message kind codes run in sequence from 0x01 to 0x0A.
     */
    public static final int CP_REQ_CONF_LIST = 0x01;
    public static final int CP_CONF_LIST = 0x02;
    public static final int CP_REQ_CONF_PARAM_BY_SEQ_NO = 0x03;
    public static final int CP_REQ_CONF_PARAM_BY_ID = 0x04;
    public static final int CP_CONF_PARAM = 0x05;
    public static final int CP_SET_CONF_PARAM = 0x06;
    public static final int CP_SET_BB_CONF_PARAM = 0x07;
    public static final int CP_REQ_BB = 0x08;
    public static final int CP_BB = 0x09;
    public static final int CP_ACK = 0x0A;

    /**
     * Error codes are private, so outside code sees them only as names through ecodeStr.
     */
    private static final int ERR_DEFAULT = 0x00;
    private static final int ERR_PARAMS = 0x01;
    private static final int ERR_NO_BUFFER = 0x02;
    private static final int ERR_BAD_ID = 0x03;
    private static final int ERR_TIMEOUT = 0x04;
    private static final int ERR_BAD_PACKET = 0x05;
    private static final int ERR_TOO_LONG = 0x06;

    /**
     * Only TYPE_STRING and TYPE_UINT32 are public; the other types are reached through typeStr and
     * the is...Type helpers.
     */
    public static final int TYPE_STRING = 0x01;
    private static final int TYPE_HEX = 0x02;
    private static final int TYPE_XML = 0x03;
    public static final int TYPE_UINT32 = 0x13;
    private static final int TYPE_INT32 = 0x23;

    private static final int TYPE_V_STRING = 0x81;
    private static final int TYPE_V_HEX = 0x82;
    private static final int TYPE_V_XML = 0x83;
    private static final int TYPE_V_UINT32 = 0x93;
    private static final int TYPE_V_INT32 = 0xA3;


    /**
     * Returns a fixed fallback text rather than throwing, so any received code can be shown; e.g.
     * 0xA3 gives "TYPE_V_INT32", and 0x04 gives "unknown type".
     */
    public static String typeStr(int type) {
        switch (type) {
            case TYPE_STRING:
                return "TYPE_STRING";
            case TYPE_UINT32:
                return "TYPE_UINT32";
            case TYPE_HEX:
                return "TYPE_HEX";
            case TYPE_XML:
                return "TYPE_XML";
            case TYPE_INT32:
                return "TYPE_INT32";
            case TYPE_V_STRING:
                return "TYPE_V_STRING";
            case TYPE_V_UINT32:
                return "TYPE_V_UINT32";
            case TYPE_V_HEX:
                return "TYPE_V_HEX";
            case TYPE_V_XML:
                return "TYPE_V_XML";
            case TYPE_V_INT32:
                return "TYPE_V_INT32";
            default:
                return "unknown type";
        }
    }

    /**
     * Maps an error code to its name; e.g. 0x04 gives "ERR_TIMEOUT", and 0x07 gives the fallback
     * text.
     */
    public static String ecodeStr(int type) {
        switch (type) {
            case ERR_DEFAULT:
                return "ERR_DEFAULT";
            case ERR_PARAMS:
                return "ERR_PARAMS";
            case ERR_NO_BUFFER:
                return "ERR_NO_BUFFER";
            case ERR_BAD_ID:
                return "ERR_BAD_ID";
            case ERR_TIMEOUT:
                return "ERR_TIMEOUT";
            case ERR_BAD_PACKET:
                return "ERR_BAD_PACKET";
            case ERR_TOO_LONG:
                return "ERR_TOO_LONG";
            default:
                return "unknown error code";
        }
    }

    /**
     * String, hex and XML types count as BB types. Each of the ten known codes is either BB or
     * integer, never both, and unknown codes are neither.
     */
    public static boolean isBBType(int type) {
        return type == TYPE_STRING || type == TYPE_V_STRING ||
                type == TYPE_HEX || type == TYPE_V_HEX ||
                type == TYPE_XML || type == TYPE_V_XML;
    }

    public static boolean isHexType(int type) {
        return type == TYPE_HEX || type == TYPE_V_HEX;
    }

    public static boolean isStringType(int type) {
        return type == TYPE_STRING || type == TYPE_V_STRING;
    }

    public static boolean isXMLType(int type) {
        return type == TYPE_XML || type == TYPE_V_XML;
    }

    public static boolean isIntegerType(int type) {
        return type == TYPE_INT32 || type == TYPE_V_INT32 || type == TYPE_UINT32 || type == TYPE_V_UINT32;
    }

    public static boolean isSignedIntegerType(int type) {
        return type == TYPE_INT32 || type == TYPE_V_INT32;
    }

    public static boolean isUnsignedIntegerType(int type) {
        return type == TYPE_UINT32 || type == TYPE_V_UINT32;
    }

}
