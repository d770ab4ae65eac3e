/*
 * Holds decoded alarm fields as mutable properties shared by alarm message subclasses, which fill
 * them in their own unpackData or Parcel constructors; both constructors only forward to
 * ActiveMessage.
 */
package com.lorvinex.alarm.message

import android.os.Parcel
import com.lorvinex.message.ActiveMessage

open class BaseAlarmMessage : ActiveMessage {
    var battery = 0
    var compileTimestamp: Long = 0
    var deviceTypeId = 0
    var guid: String? = null
    var humidity = 0
    @JvmField
    var picLen: Long = 0
    var sequenceId: Long = 0
    @JvmField
    var slotNr = 0
    var swBugfixVersion = 0
    var swMajorVersion = 0
    var swMinorVersion = 0
    var temperature = 0
    @JvmField
    var thumbLen = 0
    @JvmField
    var thumbOffset: Long = 0
    var tmHour = 0
    var tmMday = 0
    var tmMin = 0
    var tmMon = 0
    var tmSec = 0
    var tmYear = 0
    var trigger = 0
    var version = 0

    constructor(src: Int, dst: Int, group: Int, type: Int, data: ByteArray?) : super(src, dst, group, type, data)

    constructor(parcel: Parcel) : super(parcel)

    var pictureCount = 0
    @JvmField
    var imgSegmentSize = 0
}
