/*
 * Holds the numeric codes and the overlay lookup for the image package: int and byte constants for
 * message and field values, a DetectorSetting enum naming camera and detector configurations, and
 * a static method that turns a DetectorSetting into an Android mipmap resource id. None of these
 * members hold mutable state, so the lookup gives the same id every time for the same constant.
 * The enum and the switch in detectorSettingToOverlayResId must be kept in step by hand. Every
 * DetectorSetting except UNKNOWN has its own case there, and a value with no case comes back as 0.
 */
package com.lorvinex.image;

import com.lorvinex.smartexp.R;

/**
 * Image constants and data structures.
 */
public class ImageConst {
    /**
     * Declared as int rather than byte like the ROI_JPEG fields below, so writing it into a byte
     * array needs an explicit narrowing cast; 0x0e is 14 and fits in a byte unchanged.
     */
    public static final int PMM_REQ_CAMERA_PIC = 0x0e;

    /**
     * The PBN group reuses values: PBN_SHOOT and PBN_CREATE_ROI are both 0x01, PBN_IMAGE and
     * PBN_GET_ROI_DATA are both 0x02, and PNB_IMAGE_DATA and PBN_ERROR are both 0x03. A received
     * value therefore cannot be mapped back to one name on its own. A single switch over these
     * ints also cannot list two equal constants as separate cases, because the compiler rejects
     * duplicate case labels.
     */
    public static final int PBN_SHOOT = 0x01;
    public static final int PBN_CREATE_ROI = 0x01;
    public static final int PBN_IMAGE = 0x02;
    public static final int PBN_GET_ROI_DATA = 0x02;
    public static final int PNB_IMAGE_DATA = 0x03;
    /**
     * 0x1b is 27, the only value in this group outside the range 1 to 3, so it does not collide
     * with the other PBN values.
     */
    public static final int PBN_REQ_IMAGE_DATA_V2 = 0x1b;
    public static final int PBN_ERROR = 0x03;

    /**
     * All four AMID values are 0x80 or above, so none of them fits a signed Java byte. For
     * example, (byte) 0x83 is -125, so a byte read from a buffer equals AMID_IMAGE_DATA only after
     * widening it without sign, as in (b & 0xFF) == 0x83.
     */
    public static final int AMID_IMAGE_DATA = 0x83;
    public static final int AMID_IMAGE_ROI_DATA = 0x8c;
    /**
     * Listed out of numeric order: this 0x8b sits between 0x8c above and 0x8d below, so sort by
     * value, not by position, when checking for a free code.
     */
    public static final int AMID_IMAGE = 0x8b;
    public static final int AMID_CHEESE = 0x8d;

    /**
     * These two are typed as byte, unlike the int codes above, so they can be stored into a byte
     * array without a cast. Any new value here must stay within -128 to 127.
     */
    public static final byte ROI_JPEG_ID = 0x01;
    public static final byte ROI_JPEG_LEN = 0x04;

    // JPEG quality
    public static final byte ROI_JPEG_QUALITY_DEFAULT = 0;
    // JPEG EXIF level
    public static final byte ROI_JPEG_EXIF_LEVEL_DEFAULT = 0;
    /**
     * The EXIF levels run consecutively from DEFAULT at 0 through OFF, MINIMUM and NORMAL to
     * VERBOSE at 4. A level can therefore be range-checked as 0 <= level <= 4, and a level added
     * after VERBOSE would take 5. Both the quality default and the EXIF default are 0.
     */
    public static final byte ROI_JPEG_EXIF_LEVEL_OFF = 1;
    public static final byte ROI_JPEG_EXIF_LEVEL_MINIMUM = 2;
    public static final byte ROI_JPEG_EXIF_LEVEL_NORMAL = 3;
    public static final byte ROI_JPEG_EXIF_LEVEL_VERBOSE = 4;

    /**
     * Each constant except UNKNOWN has a matching case in detectorSettingToOverlayResId. A
     * constant added here without a case there maps to 0 and so gets no overlay. Resource names
     * are not derived from constant names at run time; every pairing is written out in the switch.
     */
    public static enum DetectorSetting {
        /**
         * UNKNOWN has no case in the switch, so it is the constant that falls through to the final
         * return of 0.
         */
        UNKNOWN,
        OLD_DAY_PIR_2_1_FT_V3,
        OLD_NIGHT_PIR_2_1_FT_V3,
        TR_DAY_EVETAR_M13B04218WR1_PIR_2_1_FT_V3,
        TR_NIGHT_EVETAR_M13B04218IR_PIR_2_1_FT_V3,
        TR_DAY_MANDY_SPA46C_PIR_2_1_FT_V3,
        TR_NIGHT_MANDY_SPA0464N_PIR_2_1_FT_V3,
        TR_DAY_EVETAR_M13B04218WR1_PIR_3_1_1_KUBE_TR1164,
        TR_NIGHT_EVETAR_M13B04218IR_PIR_3_1_1_KUBE_TR1164,
        TR_DAY_EVETAR_M13B04218WR1_PIR_3_1_4_KUBE_TR1164,
        TR_NIGHT_EVETAR_M13B04218IR_PIR_3_1_4_KUBE_TR1164,
        TR_DAY_MANDY_SPA46C_PIR_3_1_1_KUBE_TR1164,
        TR_NIGHT_MANDY_SPA0464N_PIR_3_1_1_KUBE_TR1164,
        TR_DAY_MANDY_SPA46C_PIR_3_1_4_KUBE_TR1164,
        TR_NIGHT_MANDY_SPA0464N_PIR_3_1_4_KUBE_TR1164,
        TR_DAY_EVETAR_M13B04218WR1_PIR_3_1_1_FT_V3,
        TR_NIGHT_EVETAR_M13B04218IR_PIR_3_1_1_FT_V3,
        TR_DAY_MANDY_SPA46C_PIR_3_1_1_FT_V3,
        TR_NIGHT_MANDY_SPA0464N_PIR_3_1_1_FT_V3,
        TR_DAY_SS_SL_4020B5MPD_PIR_3_1_1_FT_V3,
        TR_NIGHT_SS_SL_4020B5MPN_PIR_3_1_1_FT_V3,
        TR_DAY_UNCROPPED_SS_SL_4020B5MPD_PIR_3_1_1_FT_V3,
        TR_DAY_UNCROPPED_MANDY_SPA46C_PIR_3_1_1_FT_V3,
        TR_DAY_UNCROPPED_EVETAR_M13B04218WR1_PIR_3_1_1_FT_V3,
        TR_DAY_UNCROPPED_SS_SL_4020B5MPD_PIR_3_1_1_FT_V3_LRO,
        TR_DAY_UNCROPPED_MANDY_SPA46C_PIR_3_1_1_FT_V3_LRO,
        TR_DAY_UNCROPPED_EVETAR_M13B04218WR1_PIR_3_1_1_FT_V3_LRO,
        TR_DAY_EVETAR_M13B04218WR1_PIR_3_1_1_FT_V3_LRO,
        TR_NIGHT_EVETAR_M13B04218IR_PIR_3_1_1_FT_V3_LRO,
        TR_DAY_MANDY_SPA46C_PIR_3_1_1_FT_V3_LRO,
        TR_NIGHT_MANDY_SPA0464N_PIR_3_1_1_FT_V3_LRO,
        TR_DAY_SS_SL_4020B5MPD_PIR_3_1_1_FT_V3_LRO,
        TR_NIGHT_SS_SL_4020B5MPN_PIR_3_1_1_FT_V3_LRO,
        /**
         * From this point on, the constants are declared in a different order from their cases in
         * the switch. When editing the mapping, find a constant by its name rather than by its
         * position.
         */
        TR_DAY_TO_TRC_2021A603_PIR_3_1_1_FT_V3,
        TR_NIGHT_TO_TRC_2021A203_PIR_3_1_1_FT_V3,
        TR_NIGHT_TO_TRC_2021A203_PIR_3_1_1_FT_V3_LR_NZ,
        TR_NIGHT_TO_TRC_2040A18_PIR_4_1_0_FT_V3_LR_NZ,
        TR_DAY_TO_TRC_2021A603_PIR_4_1_0_FT_V3,
        TR_NIGHT_TO_TRC_2021A203_PIR_4_1_0_FT_V3,
        TR_DAY_TO_TRC_2021A603_PIR_3_1_1_FT_V3_LRO,
        TR_NIGHT_TO_TRC_2021A203_PIR_3_1_1_FT_V3_LRO,
        TR_DAY_TO_TRC_2021A603_PIR_4_1_0_FT_V3_LRO,
        TR_NIGHT_TO_TRC_2021A203_PIR_4_1_0_FT_V3_LRO,
        TR_DAY_UNCROPPED_TO_TRC_2021A603_PIR_3_1_1_FT_V3,
        TR_DAY_UNCROPPED_TO_TRC_2021A603_PIR_4_1_0_FT_V3,
        TR_DAY_UNCROPPED_TO_TRC_2021A603_PIR_3_1_1_FT_V3_LRO,
        TR_DAY_UNCROPPED_TO_TRC_2021A603_PIR_4_1_0_FT_V3_LRO,
        /**
         * Several constants below differ only in a suffix (none, _LRO, _LR_NZ) or in the DAY/NIGHT
         * and UNCROPPED parts. Each variant is a distinct constant with its own case and resource,
         * so adding one variant does not cover the others.
         */
        TR_DAY_TO_TRC_2053A601_PIR_4_1_0_FT_V3,
        TR_NIGHT_TO_TRC_20534A201_PIR_4_1_0_FT_V3,
        TR_DAY_TO_TRC_2053A601_PIR_3_1_1_FT_V3,
        TR_DAY_UNCROPPED_TO_TRC_2053A601_PIR_4_1_0_FT_V3,
        TR_DAY_TO_TRC_2053A601_PIR_4_1_0_FT_V3_LRO,
        TR_NIGHT_TO_TRC_20534A201_PIR_4_1_0_FT_V3_LRO,
        TR_DAY_UNCROPPED_TO_TRC_2053A601_PIR_4_1_0_FT_V3_LRO,
        TR_NIGHT_TO_TRC_93008A18_PIR_4_1_0_FT_V3_LRO,
        TR_NIGHT_TO_TRC_93008A18_PIR_4_1_0_FT_V3_LR_NZ,
        TR_NIGHT_TO_TRC_2040A18_PIR_4_1_0_FT_V3_LRO,
        TR_DAY_TO_TRC_2021A603_PIR_4_1_0_FT_V3_LR_NZ,
        TR_DAY_TO_TRC_2021A603_PIR_3_1_1_FT_V3_LR_NZ,
        TR_DAY_UNCROPPED_TO_TRC_2021A603_PIR_4_1_0_FT_V3_LR_NZ,
        TR_DAY_UNCROPPED_TO_TRC_2021A603_PIR_3_1_1_FT_V3_LR_NZ,
        TR_DAY_TO_TRC_20534A601_PIR_4_1_0_FT_V3_LR_NZ,
        TR_DAY_TO_TRC_20534A601_PIR_3_1_1_FT_V3_LR_NZ,
        TR_DAY_UNCROPPED_TO_TRC_20534A601_PIR_4_1_0_FT_V3_LR_NZ,
        TR_DAY_UNCROPPED_TO_TRC_20534A601_PIR_3_1_1_FT_V3_LR_NZ,
        TR_NIGHT_TO_TRC_20534A201_PIR_3_1_1_FT_V3,
        TR_NIGHT_TO_TRC_20534A201_PIR_3_1_1_FT_V3_LR_NZ,
        TR_NIGHT_TO_TRC_20534A201_PIR_4_1_0_FT_V3_LR_NZ
    }

    /**
     * Converting DetectorSetting enum into associated drawable resource Id for overlay
     */
    static int detectorSettingToOverlayResId(final DetectorSetting detectorSetting) {
        // A switch on a null enum reference throws NullPointerException before any case is
        // checked, so callers must pass a non-null value. There is no default branch, so an
        // unmatched constant leaves the switch and reaches the return below it.
        switch (detectorSetting) {
            // Only the two OLD constants map to grid_ resources; every other case returns an
            // overlay_ resource.
            case OLD_DAY_PIR_2_1_FT_V3:
                return R.mipmap.grid_old_day;
            case OLD_NIGHT_PIR_2_1_FT_V3:
                return R.mipmap.grid_old_night;
            case TR_DAY_EVETAR_M13B04218WR1_PIR_2_1_FT_V3:
                return R.mipmap.overlay_tr_day_evetar_m13b04218wr1_pir_2_1_ft_v3;
            case TR_NIGHT_EVETAR_M13B04218IR_PIR_2_1_FT_V3:
                return R.mipmap.overlay_tr_night_evetar_m13b04218ir_pir_2_1_ft_v3;
            case TR_DAY_MANDY_SPA46C_PIR_2_1_FT_V3:
                return R.mipmap.overlay_tr_day_mandy_spa46c_pir_2_1_ft_v3;
            case TR_NIGHT_MANDY_SPA0464N_PIR_2_1_FT_V3:
                return R.mipmap.overlay_tr_night_mandy_spa0464n_pir_2_1_ft_v3;
            case TR_DAY_EVETAR_M13B04218WR1_PIR_3_1_1_KUBE_TR1164:
                return R.mipmap.overlay_tr_day_evetar_m13b04218wr1_pir_3_1_1_kube_tr1164;
            case TR_NIGHT_EVETAR_M13B04218IR_PIR_3_1_1_KUBE_TR1164:
                return R.mipmap.overlay_tr_night_evetar_m13b04218ir_pir_3_1_1_kube_tr1164;
            case TR_DAY_EVETAR_M13B04218WR1_PIR_3_1_4_KUBE_TR1164:
                return R.mipmap.overlay_tr_day_evetar_m13b04218wr1_pir_3_1_4_kube_tr1164;
            case TR_NIGHT_EVETAR_M13B04218IR_PIR_3_1_4_KUBE_TR1164:
                return R.mipmap.overlay_tr_night_evetar_m13b04218ir_pir_3_1_4_kube_tr1164;
            case TR_DAY_MANDY_SPA46C_PIR_3_1_1_KUBE_TR1164:
                return R.mipmap.overlay_tr_day_mandy_spa46c_pir_3_1_1_kube_tr1164;
            case TR_NIGHT_MANDY_SPA0464N_PIR_3_1_1_KUBE_TR1164:
                return R.mipmap.overlay_tr_night_mandy_spa0464n_pir_3_1_1_kube_tr1164;
            case TR_DAY_MANDY_SPA46C_PIR_3_1_4_KUBE_TR1164:
                return R.mipmap.overlay_tr_day_mandy_spa46c_pir_3_1_4_kube_tr1164;
            case TR_NIGHT_MANDY_SPA0464N_PIR_3_1_4_KUBE_TR1164:
                return R.mipmap.overlay_tr_night_mandy_spa0464n_pir_3_1_4_kube_tr1164;
            case TR_DAY_EVETAR_M13B04218WR1_PIR_3_1_1_FT_V3:
                return R.mipmap.overlay_tr_day_evetar_m13b04218wr1_pir_3_1_1_ft_v3;
            case TR_NIGHT_EVETAR_M13B04218IR_PIR_3_1_1_FT_V3:
                return R.mipmap.overlay_tr_night_evetar_m13b04218ir_pir_3_1_1_ft_v3;
            case TR_DAY_MANDY_SPA46C_PIR_3_1_1_FT_V3:
                return R.mipmap.overlay_tr_day_mandy_spa46c_pir_3_1_1_ft_v3;
            case TR_NIGHT_MANDY_SPA0464N_PIR_3_1_1_FT_V3:
                return R.mipmap.overlay_tr_night_mandy_spa0464n_pir_3_1_1_ft_v3;
            case TR_DAY_SS_SL_4020B5MPD_PIR_3_1_1_FT_V3:
                return R.mipmap.overlay_tr_day_ss_sl4020b5mpd_pir_3_1_1_ft_v3;
            case TR_NIGHT_SS_SL_4020B5MPN_PIR_3_1_1_FT_V3:
                return R.mipmap.overlay_tr_night_ss_sl4020b5mpn_pir_3_1_1_ft_v3;
            // Each case returns directly, so no case falls through to the next one. Reordering
            // cases therefore does not change any result, and the compiler allows each enum
            // constant as a label only once.
            case TR_DAY_UNCROPPED_MANDY_SPA46C_PIR_3_1_1_FT_V3:
                return R.mipmap.overlay_tr_day_uncropped_mandy_spa46c_pir_3_1_1_ft_v3;
            case TR_DAY_UNCROPPED_EVETAR_M13B04218WR1_PIR_3_1_1_FT_V3:
                return R.mipmap.overlay_tr_day_uncropped_evetar_m13b04218wr1_pir_3_1_1_ft_v3;
            case TR_DAY_UNCROPPED_SS_SL_4020B5MPD_PIR_3_1_1_FT_V3:
                return R.mipmap.overlay_tr_day_uncropped_ss_sl4020b5mpd_pir_3_1_1_ft_v3;
            case TR_DAY_UNCROPPED_SS_SL_4020B5MPD_PIR_3_1_1_FT_V3_LRO:
                return R.mipmap.overlay_tr_day_uncropped_ss_sl4020b5mpd_pir_3_1_1_ft_v3_lro;
            case TR_DAY_UNCROPPED_MANDY_SPA46C_PIR_3_1_1_FT_V3_LRO:
                return R.mipmap.overlay_tr_day_uncropped_mandy_spa46c_pir_3_1_1_ft_v3_lro;
            case TR_DAY_UNCROPPED_EVETAR_M13B04218WR1_PIR_3_1_1_FT_V3_LRO:
                return R.mipmap.overlay_tr_day_uncropped_evetar_m13b04218wr1_pir_3_1_1_ft_v3_lro;
            case TR_DAY_SS_SL_4020B5MPD_PIR_3_1_1_FT_V3_LRO:
                return R.mipmap.overlay_tr_day_ss_sl4020b5mpd_pir_3_1_1_ft_v3_lro;
            case TR_NIGHT_SS_SL_4020B5MPN_PIR_3_1_1_FT_V3_LRO:
                return R.mipmap.overlay_tr_night_ss_sl4020b5mpn_pir_3_1_1_ft_v3_lro;
            case TR_DAY_EVETAR_M13B04218WR1_PIR_3_1_1_FT_V3_LRO:
                return R.mipmap.overlay_tr_day_evetar_m13b04218wr1_pir_3_1_1_ft_v3_lro;
            case TR_NIGHT_EVETAR_M13B04218IR_PIR_3_1_1_FT_V3_LRO:
                return R.mipmap.overlay_tr_night_evetar_m13b04218ir_pir_3_1_1_ft_v3_lro;
            case TR_DAY_MANDY_SPA46C_PIR_3_1_1_FT_V3_LRO:
                return R.mipmap.overlay_tr_day_mandy_spa46c_pir_3_1_1_ft_v3_lro;
            case TR_NIGHT_MANDY_SPA0464N_PIR_3_1_1_FT_V3_LRO:
                return R.mipmap.overlay_tr_night_mandy_spa0464n_pir_3_1_1_ft_v3_lro;
            // Cases for constants with the same base name are kept as separate branches, not
            // merged. Giving two constants one resource would need stacked case labels above a
            // single return.
            case TR_DAY_TO_TRC_2021A603_PIR_3_1_1_FT_V3:
                return R.mipmap.overlay_tr_day_to_trc2021a603_pir_3_1_1_ft_v3;
            case TR_DAY_TO_TRC_2021A603_PIR_4_1_0_FT_V3:
                return R.mipmap.overlay_tr_day_to_trc2021a603_pir_4_1_0_ft_v3;
            case TR_DAY_TO_TRC_2021A603_PIR_4_1_0_FT_V3_LRO:
                return R.mipmap.overlay_tr_day_to_trc2021a603_pir_4_1_0_ft_v3_lro;
            case TR_NIGHT_TO_TRC_2021A203_PIR_3_1_1_FT_V3:
                return R.mipmap.overlay_tr_night_to_trc2021a203_pir_3_1_1_ft_v3;
            case TR_NIGHT_TO_TRC_2021A203_PIR_4_1_0_FT_V3:
                return R.mipmap.overlay_tr_night_to_trc2021a203_pir_4_1_0_ft_v3;
            case TR_DAY_TO_TRC_2021A603_PIR_3_1_1_FT_V3_LRO:
                return R.mipmap.overlay_tr_day_to_trc2021a603_pir_3_1_1_ft_v3_lro;
            case TR_NIGHT_TO_TRC_2021A203_PIR_3_1_1_FT_V3_LRO:
                return R.mipmap.overlay_tr_night_to_trc2021a203_pir_3_1_1_ft_v3_lro;
            case TR_NIGHT_TO_TRC_2021A203_PIR_4_1_0_FT_V3_LRO:
                return R.mipmap.overlay_tr_night_to_trc2021a203_pir_4_1_0_ft_v3_lro;
            case TR_DAY_UNCROPPED_TO_TRC_2021A603_PIR_3_1_1_FT_V3:
                return R.mipmap.overlay_tr_day_uncropped_to_trc2021a603_pir_3_1_1_ft_v3;
            case TR_DAY_UNCROPPED_TO_TRC_2021A603_PIR_4_1_0_FT_V3:
                return R.mipmap.overlay_tr_day_uncropped_to_trc2021a603_pir_4_1_0_ft_v3;
            case TR_DAY_UNCROPPED_TO_TRC_2021A603_PIR_4_1_0_FT_V3_LRO:
                return R.mipmap.overlay_tr_day_uncropped_to_trc2021a603_pir_4_1_0_ft_v3_lro;
            case TR_DAY_UNCROPPED_TO_TRC_2021A603_PIR_3_1_1_FT_V3_LRO:
                return R.mipmap.overlay_tr_day_uncropped_to_trc2021a603_pir_3_1_1_ft_v3_lro;
            case TR_DAY_TO_TRC_2053A601_PIR_4_1_0_FT_V3:
                return R.mipmap.overlay_tr_day_to_trc20534a601_pir_4_1_0_ft_v3;
            case TR_DAY_UNCROPPED_TO_TRC_2053A601_PIR_4_1_0_FT_V3:
                return R.mipmap.overlay_tr_day_uncropped_to_trc20534a601_pir_4_1_0_ft_v3;
            case TR_DAY_TO_TRC_2053A601_PIR_4_1_0_FT_V3_LRO:
                return R.mipmap.overlay_tr_day_to_trc20534a601_pir_4_1_0_ft_v3_lro;
            case TR_DAY_UNCROPPED_TO_TRC_2053A601_PIR_4_1_0_FT_V3_LRO:
                return R.mipmap.overlay_tr_day_uncropped_to_trc20534a601_pir_4_1_0_ft_v3_lro;
            case TR_NIGHT_TO_TRC_93008A18_PIR_4_1_0_FT_V3_LRO:
                return R.mipmap.overlay_tr_night_to_trc93008a18_pir_4_1_0_ft_v3_lro;
            case TR_NIGHT_TO_TRC_2040A18_PIR_4_1_0_FT_V3_LRO:
                return R.mipmap.overlay_tr_night_to_trc2040a18_pir_4_1_0_ft_v3_lro;
            case TR_NIGHT_TO_TRC_20534A201_PIR_4_1_0_FT_V3:
                return R.mipmap.overlay_tr_night_to_trc20534a201_pir_4_1_0_ft_v3;
            case TR_NIGHT_TO_TRC_20534A201_PIR_4_1_0_FT_V3_LRO:
                return R.mipmap.overlay_tr_night_to_trc20534a201_pir_4_1_0_ft_v3_lro;
            case TR_DAY_TO_TRC_2021A603_PIR_4_1_0_FT_V3_LR_NZ:
                return R.mipmap.overlay_tr_day_to_trc2021a603_pir_4_1_0_ft_v3_lr_nz;
            case TR_DAY_TO_TRC_2021A603_PIR_3_1_1_FT_V3_LR_NZ:
                return R.mipmap.overlay_tr_day_to_trc2021a603_pir_3_1_1_ft_v3_lr_nz;
            case TR_DAY_UNCROPPED_TO_TRC_2021A603_PIR_4_1_0_FT_V3_LR_NZ:
                return R.mipmap.overlay_tr_day_uncropped_to_trc2021a603_pir_4_1_0_ft_v3_lr_nz;
            case TR_DAY_UNCROPPED_TO_TRC_2021A603_PIR_3_1_1_FT_V3_LR_NZ:
                return R.mipmap.overlay_tr_day_uncropped_to_trc2021a603_pir_3_1_1_ft_v3_lr_nz;
            case TR_DAY_UNCROPPED_TO_TRC_20534A601_PIR_4_1_0_FT_V3_LR_NZ:
                return R.mipmap.overlay_tr_day_uncropped_to_trc20534a601_pir_4_1_0_ft_v3_lr_nz;
            case TR_DAY_TO_TRC_20534A601_PIR_4_1_0_FT_V3_LR_NZ:
                return R.mipmap.overlay_tr_day_to_trc20534a601_pir_4_1_0_ft_v3_lr_nz;
            case TR_DAY_UNCROPPED_TO_TRC_20534A601_PIR_3_1_1_FT_V3_LR_NZ:
                return R.mipmap.overlay_tr_day_uncropped_to_trc20534a601_pir_3_1_1_ft_v3_lr_nz;
            case TR_DAY_TO_TRC_20534A601_PIR_3_1_1_FT_V3_LR_NZ:
                return R.mipmap.overlay_tr_day_to_trc20534a601_pir_3_1_1_ft_v3_lr_nz;
            // Example: for TR_NIGHT_TO_TRC_2040A18_PIR_4_1_0_FT_V3_LR_NZ, the switch jumps
            // straight to this case and returns the generated int for
            // overlay_tr_night_to_trc2040a18_pir_4_1_0_ft_v3_lr_nz. The _LRO constant with the
            // same base name has its own case above and returns a different resource.
            case TR_NIGHT_TO_TRC_2040A18_PIR_4_1_0_FT_V3_LR_NZ:
                return R.mipmap.overlay_tr_night_to_trc2040a18_pir_4_1_0_ft_v3_lr_nz;
            case TR_NIGHT_TO_TRC_2021A203_PIR_3_1_1_FT_V3_LR_NZ:
                return R.mipmap.overlay_tr_night_to_trc2021a203_pir_3_1_1_ft_v3_lr_nz;
            case TR_DAY_TO_TRC_2053A601_PIR_3_1_1_FT_V3:
                return R.mipmap.overlay_tr_day_to_trc20534a601_pir_3_1_1_ft_v3;
            case TR_NIGHT_TO_TRC_93008A18_PIR_4_1_0_FT_V3_LR_NZ:
                return R.mipmap.overlay_tr_night_to_trc93008a18_pir_4_1_0_ft_v3_lr_nz;
            case TR_NIGHT_TO_TRC_20534A201_PIR_3_1_1_FT_V3:
                return R.mipmap.overlay_tr_night_to_trc20534a201_pir_3_1_1_ft_v3;
            case TR_NIGHT_TO_TRC_20534A201_PIR_3_1_1_FT_V3_LR_NZ:
                return R.mipmap.overlay_tr_night_to_trc20534a201_pir_3_1_1_ft_v3_lr_nz;
            case TR_NIGHT_TO_TRC_20534A201_PIR_4_1_0_FT_V3_LR_NZ:
                return R.mipmap.overlay_tr_night_to_trc20534a201_pir_4_1_0_ft_v3_lr_nz;
        }
        // Reached only for UNKNOWN, since every other constant returns inside the switch. Android
        // does not assign 0 to any resource, so callers should check for 0 before using the result
        // to load a drawable.
        return 0;
    }

}
