/*
 * Gathers the integer codes used to tag RTC messages and their payloads.
 */
package com.lorvinex.rtc

object RtcConst {
    // AMID type
    const val AMID_RTC = 128

    const val PBN_GET_RTC = 225
    const val PBN_SET_RTC = 30

    const val PNB_RTC = 241
    const val PNB_RTC_SET = 31
}
