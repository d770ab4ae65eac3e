package com.lorvinex.framer

import com.lorvinex.message.ActiveMessage
import kotlin.jvm.JvmStatic

/**
 * One receive buffer and one sequence counter are shared by every caller; process must get the
 * bytes of a single stream in order.
 */
object SerialProtoPacketAckCrc16Cobs {

    private val inputBuffer: MutableList<UByte> = ArrayList()

    /**
     * Stuffed frames of 257 bytes or more, delimiter included, are rejected.
     */
    private const val MAX_MESSAGE_LENGTH = 257

    /**
     * Serializes an ActiveMessage for the serial stack as an acknowledged,
     * CRC protected and COBS stuffed packet.
     *
     * @param   msg The ActiveMessage to frame.
     * @return The frame as a byte array.
     * @throws FramerException The framed message is too long.
     */
    @JvmStatic
    @Throws(FramerException::class)
    fun frame(msg: ActiveMessage): ByteArray {
        msg.packData()

        val outMessage = msg.toUByteArray().asList().toMutableList()
        // Incremented before use, so the first frame carries 1 and 255 wraps to 0; it is used up
        // even if the frame is rejected below.
        txSeqNo++
        val cobsStuffedMsg = outMessage.prependAckSerialHeader(txSeqNo).appendCrc16BE()
            .cobsStuff().toByteArray();
        if(cobsStuffedMsg.size >= MAX_MESSAGE_LENGTH)
            throw FramerException("Message too long, buffer overflow " + cobsStuffedMsg.size);

        return cobsStuffedMsg
    }

    /**
     * Un-frames a complete COBS framed serial message.
     *
     * @param       bytes A properly framed serial message.
     * @return      The active message in a byte array.
     * @throws FramerException The frame could not be decoded.
     */
    @Throws(FramerException::class)
    fun deframe(bytes: ByteArray): ByteArray {
        // Discards any partial frame collected by process.
        restartReceive()
        return bytes.copyOf().asUByteArray().asList().toMutableList().cobsUnStuff().checkCrc16BE().checkSerialHeader().toByteArray()
    }

    private fun restartReceive() {
        inputBuffer.clear()
    }

    private var txSeqNo:UByte = 0u

    /** Single place to receive bytes. Returns the message once its delimiter arrives, otherwise null. */
    @JvmStatic
    @Throws(FramerException::class)
    fun process(b: Byte): ByteArray? {
        inputBuffer.add(b.toUByte())
        // After stuffing, zero only appears as the terminator, so it ends a frame.
        if (b == 0.toByte()) {
            try {
                // cobsUnStuff works in place and the checks return views of inputBuffer;
                // toByteArray copies them before the finally block clears it.
                return inputBuffer.cobsUnStuff().checkCrc16BE().checkSerialHeader().toByteArray()
            } finally {
                // Also runs on failure, so a bad frame does not leak into the next one.
                restartReceive()
            }
        } else {
            return null
        }
    }

}
