/*
 * Groups the integer constants used by mote search: two active-message ports, the message type
 * codes, and the search address and output power settings.
 */
package com.lorvinex.motesearch

object MoteSearchConst {

    const val AMID_MS_SEARCH_PORT: Int = 123
    const val AMID_MS_CONTROL_PORT: Int = 124

    const val MS_QUERY: Int = 1
    const val MS_RESPONSE: Int = 2
    const val MS_RESULTS: Int = 3
    const val MS_DONE: Int = 12
    const val MS_ERROR: Int = 255
    const val MS_CANCEL: Int = 13
    const val MS_INITIATE: Int = 11
    const val MS_SET_CHANNEL: Int = 21
    const val MS_CHANNEL_SET: Int = 22

    const val SEARCH_ADDRESS: Int = 65535;
    const val SEARCH_REMOTE_OUTPUT_POWER: Int = 0;
    const val SEARCH_INITIATOR_OUTPUT_POWER: Int = 0;
}
