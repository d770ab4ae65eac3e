package com.lorvinex.smartexp

/**
 * Shared constants for the app: contact and distance limits, a session-state broadcast action, the
 * radio payload length, fragment tag strings and hide delays.
 */
object SmartexpConst {
    const val MAX_DURATION_SINCE_LAST_CONTACT = 30f
    const val MAX_LOCATION_DISTANCE_DIFFERENCE = 200.0f
    const val ACTION_SESSION_STATE_CHANGED = "SESSION_STATE_CHANGED"
    /**
     * configureAms passes this as the payload length for every AM it registers.
     */
    const val MAX_PAYLOAD_LEN = 84

    /**
     * Each tag is a distinct string, so fragments looked up by tag do not collide.
     */
    const val RETAINED_FRAGMENT_TAG = "retained_fragment"
    const val DEVICE_LIST_FRAGMENT_TAG = "device_list_fragment"
    const val TRACE_LIST_FRAGMENT_TAG = "trace_list_fragment"
    const val IMAGE_MANAGEMENT_FRAGMENT_TAG = "image_management_fragment"
    const val IMAGE_HOLDER_FRAGMENT_TAG = "image_holder_fragment"
    const val PROFILE_FRAGMENT_TAG = "profile_fragment"
    const val ALARM_FRAGMENT_TAG = "alarm_fragment"
    const val CONF_PARAMS_LIST_FRAGMENT_TAG = "conf_param_list_fragment"
    const val MODEM_LOG_FRAGMENT_TAG = "modem_log_fragment"
    const val PREFERENCES_FRAGMENT_TAG = "preferences_fragment"
    const val DEVICE_INFO_FRAGMENT_TAG = "device_info_fragment"
    const val SIREN_FRAGMENT_TAG = "siren_fragment"
    const val MODELUGE_DISPLAY_FRAGMENT_TAG = "modeluge_display_fragment"
    const val CERT_UPLOAD_FRAGMENT_TAG = "cert_upload_fragment"

    const val HIDE_DELAY_NONE: Int = 0
    /**
     * Only this delay is typed Long; the other hide delays are Int, so code mixing them must
     * convert.
     */
    const val HIDE_DELAY_SHORT: Long = 1000
    const val HIDE_DELAY_LONG: Int = 5000
    const val HIDE_DELAY_EXTRA_LONG: Int = 15000
}
