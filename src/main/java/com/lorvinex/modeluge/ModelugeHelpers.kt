/*
 * Compares firmware image and device versions, and selects which channel and other stored
 * parameter values can be written back.
 */
package com.lorvinex.modeluge

import com.lorvinex.confparam.ConfId
import com.lorvinex.confparam.param.ConfParam
import com.lorvinex.smartexp.device.Device
import io.github.g00fy2.versioncompare.Version
import timber.log.Timber

fun isShouldSetParamsFromImage(device: Device, fwImage: FirmwareImage): Boolean {
    val minimumRestoreVersion = Version(device.typeToVersion())
    val imageVersion = Version("${fwImage.sw_major_version}.${fwImage.sw_minor_version}.${fwImage.sw_bugfix_version}")
    Timber.d("minimumRestoreVersion is $minimumRestoreVersion")
    Timber.d("imageVersion is $imageVersion")

    // The result is true when the image version is at most the device's, for example image 1.2.3
    // against 1.3.0.
    return if(imageVersion <= minimumRestoreVersion) {
        Timber.d("isShouldSetParamsFromImage true")
        true
    } else {
        Timber.d("isShouldSetParamsFromImage false")
        false
    }
}

fun getChannel(params: List<ConfParam>, currentChannel: Int): ConfParam? {
    val param = params.firstOrNull{it.id.isChannelParameter()}
    // The result is null both when no channel parameter exists and when its string form equals the
    // current channel, for example "11" against 11.
    return if (param != null && param.toString() != currentChannel.toString()) param else null
}

fun getSettableParams(newParams: List<ConfParam>, oldParams: List<ConfParam>): List<ConfParam> =
    oldParams.filter{param -> param.id in newParams.map { it.id } }
        .filter{
                // An old value survives only if it lies within the new entry's range and differs
                // from its value: with range 0–10 and new value 5, old 7 is kept and old 5 or 12
                // is dropped.
                param -> (newParams.firstOrNull{it.id == param.id} ?: param)
            .let {it.minValue <= param.value && param.value <= it.maxValue  && it.value != param.value}
        }
        .filterNot { it.id.isChannelParameter() }


fun Long.isChannelParameter(): Boolean = this == ConfId.CONFID_RADIO_CHANNEL
