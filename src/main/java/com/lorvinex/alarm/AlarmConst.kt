/*
 * Holds the message codes, alarm format versions and handheld-mode versions as constants. It also
 * maps each AlarmType to its display string resource.
 */
package com.lorvinex.alarm

import com.lorvinex.smartexp.R

object AlarmConst {
    const val PMM_NO_ALARM = 0x10
    const val PMM_NO_ALARM_ACK = 0x11
    const val PMM_HM_START = 0x31
    const val PMM_HM_STOP = 0x32
    const val PMM_HM_STATE = 0x33

    // AMID messages & data
    const val AMID_ALARM = 0x81
    const val AMID_HANDHELD_MODE = 0x9d
    const val PNB_ALARMV2 = 0x18
    const val PNB_ALARMV3 = 0x20
    const val PNB_ALARMV4 = 0x25

    // Alarm version
    const val ALARM_VERSION_4 = 4
    const val ALARM_VERSION_5 = 5

    const val START_HANDHELD_MODE_VERSION: Short = 2
    const val STOP_HANDHELD_MODE_VERSION: Short = 2

    enum class AlarmType {
        UNKNOWN, PIR, TAMPER, BATTERY
    }

    /**
     * The when has no else branch. Adding an AlarmType value stops compilation until that value
     * gets a string here.
     */
    fun alarmTypeStringId(alarmType: AlarmType): Int {
        return when (alarmType) {
            AlarmType.BATTERY -> R.string.alarm_battery_alarm
            AlarmType.PIR -> R.string.alarm_pir_alarm
            AlarmType.TAMPER -> R.string.alarm_tamper_alarm
            AlarmType.UNKNOWN -> R.string.alarm_unknown_alarm
        }
    }
}
