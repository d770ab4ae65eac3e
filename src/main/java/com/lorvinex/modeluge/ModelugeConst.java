/*
 * Holds fixed integer codes and a tag name for this package's device messaging: two AM_ID values,
 * status codes, and MD_ request and reply codes for flash slot, segment, data and info exchanges.
 * Every value fits in one unsigned byte.
 */
package com.lorvinex.modeluge;

public class ModelugeConst {

    public static final String AMID_TAG = "AM_ID";
    public static final int AMID_MODELUGE = 0x88;
    public static final int AMID_CAM_MODELUGE = 0x9f;
    
    public static final int MD_ACK = 0xfc;

    public static final int MD_SUCCESS = 0xfd;

    public static final int MD_ERROR = 0xfe;

    public static final int MD_FLASH_REQ_MISSING_LIST = 0xa3;

    public static final int MD_FLASH_SEGMENTS_LIST = 0xa4;

    public static final int MD_FLASH_SEGMENT = 0xa5;

    public static final int MD_FLASH_REPROGRAM = 0xa6;

    public static final int MD_FLASH_REQ_DATA = 0xa7;

    public static final int MD_FLASH_DATA = 0xa8;

    public static final int MD_FLASH_GET_SLOT_INFO = 0xaa;

    public static final int MD_FLASH_INIT_SLOT = 0xab;

    public static final int MD_FLASH_SLOT_INFO = 0xac;

    public static final int MD_GET_INFO = 0xad;

    public static final int MD_INFO = 0xae;

}
