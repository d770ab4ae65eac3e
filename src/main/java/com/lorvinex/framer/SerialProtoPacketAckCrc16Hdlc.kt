/*
 * Frames outgoing ActiveMessages with a sequence-numbered serial header, a big-endian CRC-16 and
 * HDLC stuffing, and reassembles incoming bytes between 0x7E flags, undoing those steps in reverse
 * order. Receive state lives in this singleton, so process must be fed one byte stream in order.
 */
package com.lorvinex.framer

import android.util.Log
import com.lorvinex.message.ActiveMessage
import com.lorvinex.util.Utility

object SerialProtoPacketAckCrc16Hdlc {

    private val inputBuffer : MutableList<UByte> = mutableListOf()
    private var rxStartReceived = false
    private val MAX_MESSAGE_LENGTH = 256
    /**
     * Incrementing a UByte wraps from 255 back to 0, and the first frame sent gets 1.
     */
    private var txSeqNo : UByte = 0u

    @JvmStatic
    @Throws(FramerException::class)
    fun frame(msg: ActiveMessage): ByteArray {
        msg.packData()
        val packed = msg.toUByteArray()

        ++txSeqNo
        var bytes = packed.toMutableList().prependAckSerialHeader(txSeqNo)

        bytes = bytes.appendCrc16BE()
        bytes = bytes.hdlcStuff()

        var arr = bytes.toByteArray()
        // The length is checked after stuffing, so escaped bytes count toward the limit.
        if ( arr.size>=MAX_MESSAGE_LENGTH ) {
            throw FramerException("Message too long, buffer overflow " + arr.size)
        }

        return arr
    }

    private fun restartReceive() {
        inputBuffer.clear()
        rxStartReceived = false
    }

    @JvmStatic
    @Throws(FramerException::class)
    fun process(byte:Int) : ByteArray? {
        val input = byte.toUByte()
        inputBuffer.add(input)

        // 0x7E is the HDLC flag byte
        if ( input==126.toUByte()) {
            // Back-to-back flags 7E 7E give a size of 2, so the second flag only restarts the
            // buffer in the else branch.
            if ( rxStartReceived && inputBuffer.size > 2 ) {
                Log.i("activemessage", "message " + Utility.toHexStringWithSpaces(
                    inputBuffer.toByteArray(), inputBuffer.size
                ))
                try {
                    var bytes: List<UByte> = inputBuffer.hdlcUnStuff()
                    bytes = bytes.checkCrc16BE()

                    bytes = bytes.checkSerialHeader()

                    return bytes.toByteArray()
                } finally {
                    // This runs even when a check throws, leaving rxStartReceived false so that
                    // the next flag opens a fresh frame.
                    restartReceive()
                }
            }

            if ( !rxStartReceived ) {
                rxStartReceived = true
                // Drop anything that arrived before the opening flag.
                inputBuffer.clear()
                inputBuffer.add(input)
            }
            else {
                inputBuffer.clear()
                inputBuffer.add(input)
            }
        }

        return null
    }


}
