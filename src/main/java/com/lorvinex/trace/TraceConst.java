package com.lorvinex.trace;

public class TraceConst {
    /* active-messages */
    public static final int AMID_TRACE = 0x8f;

    /* trace message types for Active Message contents */
    public static final int TRC_START = 0x01;
    public static final int TRC_COMPLETE = 0x02;

    /* values of error field in TraceCompleteMessage, zero denotes success */
    static final int TRC_SUCCESS = 0x00;
    static final int TRC_DEST_UNREACHABLE = 0x01;
    static final int TRC_NO_ROUTE = 0x02;

    /**
     * Maps a TraceCompleteMessage error field to text. Any code other than the three listed,
     * negatives included, gives "unknown error code".
     */
    public static String ecodeStr(int ecode) {
        switch (ecode) {
            case TRC_SUCCESS:
                return "success";
            case TRC_DEST_UNREACHABLE:
                return "destination unreachable";
            case TRC_NO_ROUTE:
                return "no route";
            default:
                return "unknown error code";
        }
    }
}
