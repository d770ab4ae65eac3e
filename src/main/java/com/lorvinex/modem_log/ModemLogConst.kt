/*
 * Collects fixed protocol numbers for modem logging: one identifier, codes prefixed PNB_ and PBN_,
 * and version numbers that each equal 1.
 */
package com.lorvinex.modem_log

object ModemLogConst {
    const val AMID_MODEM_LOGGING = 0xa4

    const val PNB_LOGGING_TURNED_ON = 0x10
    const val PNB_LOGGING_TURNED_OFF = 0x20
    const val PNB_LOG_MSG_HEADER = 0x3
    const val PNB_LOG_MSG_SEGMENT = 0x4
    const val PNB_POWER_DOWN_MODEM_ACK = 0x60
    const val PNB_CONNECT_MODEM_ACK = 0x70

    const val PBN_TURN_LOGGING_ON = 0x1
    const val PBN_TURN_LOGGING_OFF = 0x2
    const val PBN_GET_MODEM_STATE = 0x5
    const val PBN_POWER_DOWN_MODEM = 0x6
    const val PBN_CONNECT_MODEM = 0x7

    const val MODEM_LOGGING_GET_MODEM_STATE_VERSION_1 = 1
    const val MODEM_LOGGING_TURN_OFF_VERSION_1 = 1
    const val MODEM_LOGGING_TURNED_OFF_VERSION_1 = 1
    const val MODEM_LOGGING_TURN_ON_VERSION_1 = 1
    const val MODEM_LOGGING_TURNED_ON_VERSION_1 = 1
    /**
     * LogMsgDefragmenter accepts headers only at this version. Any other version causes the
     * segments that follow to be ignored.
     */
    const val MODEM_LOGGING_LOG_MSG_HEADER_VERSION_1 = 1
    const val MODEM_LOGGING_POWER_DOWN_MODEM_VERSION_1 = 1
    const val MODEM_LOGGING_CONNECT_MODEM_VERSION_1 = 1
}
