/*
 * Holds one log line, made of a level constant, a message and a time in milliseconds since the
 * epoch, and renders it as text. An entry built from the defaults is NONE, with an empty message
 * and a timestamp of -1.
 */
package com.lorvinex.cert_upload

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class LogListItem(val level: Int = NONE, val msg: String = "", val timestamp: Long = -1L) {
    companion object {
        const val VERBOSE = 0
        const val DEBUG = 1
        const val INFO = 2
        const val SUCCESS = 3
        const val WARNING = 4
        const val ERROR = 5
        const val NONE = 99
    }

    /**
     * Stamps the entry with the current system time.
     */
    constructor(level: Int, msg: String) : this(level, msg, System.currentTimeMillis())

    override fun toString(): String {
        // A WARNING entry with msg "low" prints as the formatted time followed by "W/low"; NONE
        // entries print only the bare message.
        return if (level != NONE) {
            String.format("%s %s/%s",
                          SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(timestamp)),
                          levelToString(),
                          msg)
        }
        else {
            msg
        }
    }

    private fun levelToString(): String {
        return when (level) {
            VERBOSE -> "V"
            DEBUG -> "D"
            INFO -> "I"
            SUCCESS -> "S"
            WARNING -> "W"
            ERROR -> "E"
            NONE -> ""
            else -> "?"
        }
    }
}
