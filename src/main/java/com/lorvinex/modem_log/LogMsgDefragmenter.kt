/*
 * Rebuilds one log entry from a header message followed by numbered segment messages, and stamps
 * it with phone-clock time. A header clears the segment list, records sequence, type and segment
 * count, and maps the device timestamp onto the phone clock. Each segment is accepted only if it
 * carries the header's sequence and the next expected index. get joins the collected byte arrays
 * once all have arrived, or on demand when forced. reset drops all state, including the clock
 * alignment.
 */
package com.lorvinex.modem_log

import com.lorvinex.modem_log.message.LogMsgHeaderMessage
import com.lorvinex.modem_log.message.LogMsgSegmentMessage
import com.lorvinex.util.repr
import timber.log.Timber

/**
 * Helper class to defragment a LogMsg.
 */
class LogMsgDefragmenter {
    /**
     * Holds byte arrays in index order; the header's own data, when present, sits at index 0.
     */
    private val segments = mutableListOf<ByteArray>()
    private var totalSegments: Int = 0
    private var lastSequence: Int = 0
    private var msgType: Int = 0
    private var ignoreNextSegment = false
    private var msgTimestamp: Long = 0
    /**
     * A value of -1 marks that no clock alignment exists yet, and reset restores it.
     */
    private var phoneStartTimestamp: Long = -1
    private var deviceStartTimestamp: Long = 0

    fun put(msg: LogMsgHeaderMessage) {
        if (msg.version == ModemLogConst.MODEM_LOGGING_LOG_MSG_HEADER_VERSION_1) {
            ignoreNextSegment = false
            if (phoneStartTimestamp == -1L) {
                // Use the first known timestamp to align device timestamps with phone timestamps
                phoneStartTimestamp = System.currentTimeMillis()
                deviceStartTimestamp = msg.timestamp
                msgTimestamp = phoneStartTimestamp
            } else {
                // Re-align if the device timer went backwards or ahead of the phone clock
                if ((msg.timestamp >= deviceStartTimestamp) && (phoneStartTimestamp + (msg.timestamp - deviceStartTimestamp) <= System.currentTimeMillis())) {
                    msgTimestamp = phoneStartTimestamp + (msg.timestamp - deviceStartTimestamp)
                } else {
                    // Re-align local timestamp
                    Timber.w("Re-aligning timestamps")
                    phoneStartTimestamp = System.currentTimeMillis()
                    deviceStartTimestamp = msg.timestamp
                    msgTimestamp = phoneStartTimestamp
                }
            }
            lastSequence = msg.sequence
            msgType = msg.msgType
            totalSegments = msg.totalSegments
            segments.clear()
            msg.logData?.let { segments.add(0, it) }
                ?: Timber.w("LogMsgHeader with empty data: $msg")
        } else {
            // Every segment is then dropped until a version-1 header arrives and clears this flag.
            ignoreNextSegment = true
            Timber.w("LogMsgHeader with unsupported version ${msg.version}: $msg")
        }
    }

    fun put(msg: LogMsgSegmentMessage) {
        if (ignoreNextSegment) {
            Timber.w("Ignoring LogMsgSegment: $msg")
            return
        }

        if (msg.sequence != lastSequence) {
            Timber.w("LogMsgSegment out of sequence ${msg.sequence} != $lastSequence: $msg")
            return
        }

        if (msg.segment >= totalSegments) {
            Timber.w("LogMsgSegment out of range ${msg.segment} >= $totalSegments: $msg")
            return
        }

        // Segments are stored in arrival order, so only the next expected one is taken.
        if (msg.segment != segments.size) {
            Timber.w("LogMsgSegment out of order ${msg.segment} != ${segments.size}: $msg")
            return
        }
        // When the header carried data, the first accepted segment is index 1, so a 3-segment
        // entry completes after segments 1 and 2.
        msg.logData?.let { segments.add(msg.segment.toInt(), it) }
            ?: Timber.w("LogMsgSegment with empty data: $msg")
    }

    fun get(force: Boolean = false): LogMsg? {
        // Both branches guarantee a non-empty list, so reduce cannot fail. The complete flag is
        // false for a forced partial entry.
        if (allSegmentsReceived() || (force && segments.isNotEmpty())) {
            val msg = LogMsg(
                lastSequence,
                msgType,
                segments.reduce { acc, bytes -> acc + bytes }.repr(),
                msgTimestamp,
                allSegmentsReceived()
            )
            // Clearing the list and setting totalSegments to 0 makes later calls return null until
            // the next header arrives.
            segments.clear()
            totalSegments = 0
            return msg
        }
        return null
    }

    fun reset() {
        phoneStartTimestamp = -1
        deviceStartTimestamp = 0
        lastSequence = 0
        ignoreNextSegment = false
        segments.clear()
        msgTimestamp = 0
        msgType = 0
        totalSegments = 0
    }

    private fun allSegmentsReceived() = totalSegments > 0 && totalSegments == segments.size
}
