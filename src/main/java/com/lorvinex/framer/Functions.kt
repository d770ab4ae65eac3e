package com.lorvinex.framer

import android.util.Log
import com.lorvinex.message.ActiveMessage
import com.lorvinex.util.Utility

/**
 * Return a valid TinyOS CRC on an array of bytes
 * @param msg Array of bytes we want the CRC for
 * @param fromOffset Offset at which to start calculating the CRC (included)
 * @param toOffset Offset at which to stop the calculation (will not be included)
 * @return The CRC representing the range specified.
 */
fun crc16(msg: UByteArray, fromOffset: Int = 0, toOffset: Int = msg.size): Int {
    // CRC with polynomial 0x1021, zero start value, most significant bit first and no final XOR;
    // for the ASCII bytes "123456789" it gives 0x31C3.
    var crc: Int = 0
    for(i in fromOffset until toOffset) {
        // UByte.toInt yields 0..255, so no sign bits spill into the upper half.
        crc = crc xor (msg[i].toInt() shl 8)
        for(ii in 0 until 8)
            // Tests bit 15 before the shift; bits pushed above 16 are cleared once per byte below.
            crc = if((crc and 0x08000) == 0x08000)
                ((crc shl 1) xor 0x1021)
            else
                (crc shl 1)

        crc = crc and 0xffff
    }
    return crc
}

/**
 * Take the fields of an ActiveMessage and pack them for a transmitter
 * in big endian order.
 *
 *
 * Using packed form is simpler.
 */
fun ActiveMessage.toUByteArray() = ubyteArrayOf(
    (dst shr 8).toUByte(), dst.toUByte(),
    (src shr 8).toUByte(), src.toUByte(),
    data.size.toUByte(),
    group.toUByte(),
    type.toUByte(),
) + data.asUByteArray()

/**
 * Inserts SERIAL_PROTO_PACKET_NOACK as the first byte followed by a 0.
 */
internal fun MutableList<UByte>.prependNoAckSerialHeader() = this.also {
    this.addAll(0, ubyteArrayOf(SERIAL_PROTO_PACKET_NOACK.toUByte(), 0u).asList())
}

/**
 * Prepends a header consisting of SERIAL_PROTO_PACKET_ACK, the sequence
 * number and a 0.
 *
 * @param  sequenceNo Frame sequence id. You need some tracking on this id for
 * matching ACKs to messages.
 * @see SerialProtoPacketAckCrc16Cobs.frame
 */
internal fun MutableList<UByte>.prependAckSerialHeader(sequenceNo: UByte) = this.also {
    // Prepended before appendCrc16BE runs, so the CRC also covers this three-byte header.
    this.addAll(0, ubyteArrayOf(SERIAL_PROTO_PACKET_ACK.toUByte(), sequenceNo, 0u).asList())
}

/**
 * Appends two bytes to the end of the outgoing message which form the
 * CRC word.
 */
internal fun MutableList<UByte>.appendCrc16BE() = this.also {
    // Same value crc16 gives over the whole list, header included, computed a byte at a time from
    // 0.
    val crc = this.fold(0) { acc, b -> crcByte(acc, b) }
    // Sending the high byte first is what lets checkCrc16BE accept a frame by a zero remainder.
    this.addAll(ubyteArrayOf((crc shr 8).toUByte(), crc.toUByte()).asList()) // Big-endian
    Log.w("activemessage", "OUT:${Utility.toHexStringWithSpaces(this.toByteArray(), this.size)}")
}

/**
 * Appends two bytes to the end of the outgoing message which form the
 * CRC word.
 */
internal fun MutableList<UByte>.appendCrc16LE() = this.also {
    val crc = this.fold(0) { acc, b -> crcByte(acc, b) }
    this.addAll(ubyteArrayOf(crc.toUByte(), (crc shr 8).toUByte()).asList()) // Little-endian
}

/**
 * Checks the CRC of a raw incoming string of bytes. The last two bytes
 * of the list hold the CRC.
 *
 * @throws  CRCException The checksum was invalid.
 * @return The CRC stripped message.
 */
internal fun List<UByte>.checkCrc16BE(): List<UByte> {
    if (this.size < 2)
        throw CRCException("Frame too short (" + this.size + "), missing CRC")

    // Running the CRC over the payload plus its big-endian CRC leaves 0 for an intact frame, so no
    // separate comparison is needed.
    val crc = this.fold(0) { acc, b -> crcByte(acc, b)}
    if (crc == 0)
        // Drops the two CRC bytes; the result is a view backed by this list.
        return this.subList(0, this.lastIndex - 1)

    // Only used for the error text.
    val targetCrc = ((this[this.lastIndex - 1].toInt() shl 8) or
            (this[this.lastIndex].toInt()))
    throw CRCException("CRC mismatch: calculated crc {" + crc16(this.toUByteArray(), 0, this.lastIndex - 1).toString(16).uppercase() + "} != " + "message crc " + targetCrc.toString(16).uppercase() + "; message " + Utility.toHexStringWithSpaces(this.toByteArray(), this.size))
}

/**
 * Strips the serial protocol header from a message. Accepted are an
 * acknowledgement ({@code SERIAL_PROTO_ACK} followed by one byte), an
 * acknowledged packet ({@code SERIAL_PROTO_PACKET_ACK}, sequence number, 0)
 * and an unacknowledged packet ({@code SERIAL_PROTO_PACKET_NOACK}, 0).
 *
 * @throws  DeFrameException The frame is too short or the protocol is unsupported.
 * @return The message without the serial header.
 */
internal fun List<UByte>.checkSerialHeader(): List<UByte> {
    if(this.size < 2)
        throw DeFrameException("Frame too short (" + this.size + "), missing proper serial header")

    // Must come before the size-3 check, which would otherwise reject a two-byte acknowledgement;
    // only the byte after SERIAL_PROTO_ACK is returned.
    if(this.size == 2 && this[0].toInt() == SERIAL_PROTO_ACK.toInt())
        return this.subList(1, this.size)

    if(this.size < 3)
        throw DeFrameException("Frame too short (" + this.size + "), missing proper serial header")

    // The sequence number in byte 1 is not checked.
    if(this[0].toInt() == SERIAL_PROTO_PACKET_ACK.toInt() && this[2].toInt() == 0)
        return this.subList(3, this.size)

    if(this[0].toInt() != SERIAL_PROTO_PACKET_NOACK.toInt() || this[1].toInt() != 0)
        throw DeFrameException("Unsupported serial protocol " + this[0].toString(16) + ": " + Utility.toHexStringWithSpaces(this.toByteArray(), this.size))

    return this.subList(2, this.size)
}

/**
 * Checks the CRC of the message. The last two bytes of the list hold the CRC.
 *
 * @throws  CRCException The checksum was invalid.
 * @return The CRC stripped message.
 */
internal fun List<UByte>.checkCrc16LE(): List<UByte> {
    if(this.size < 2)
        throw CRCException("Frame too short (" + this.size + "), missing CRC")

    // Covers all but the last two bytes, which hold the received CRC low byte first.
    val const = crc16(this.toUByteArray(), 0, this.lastIndex - 1)
    val targetCrc = ((this[this.lastIndex].toInt() shl 8) or
            (this[this.lastIndex - 1].toInt()))
    if(targetCrc == const)
        return this.subList(0, this.lastIndex - 1)

    throw CRCException("CRC mismatch: calculated crc {" + const.toString(16).uppercase() + "} != " + "message crc " + targetCrc.toString(16).uppercase() + "; message " + Utility.toHexStringWithSpaces(this.toByteArray(), this.size))
}

/**
 * Passes the message frame through COBS.
 */
internal fun MutableList<UByte>.cobsStuff(): MutableList<UByte> {
    // Placeholder that is overwritten by the first code byte, so the frame starts with a code byte
    // rather than a zero.
    this.add(0, 0u) // Beginning delimiter.

    var token = 1
    var zeroIndex = 0
    // drop(1) iterates a copy, so writing code bytes into this list does not disturb the loop; its
    // index i is element i + 1 of this list.
    this.drop(1).forEachIndexed { index, byte ->
        if (byte == 0u.toUByte()) {
            // The previous code slot gets the distance to this zero, and the zero becomes the next
            // code slot; [11 00 22] stuffs to [02 11 02 22 00].
            this[zeroIndex] = token.toUByte()
            zeroIndex = index + 1
            token = 1
        } else {
            token++
        }
    }

    // The last code counts up to the terminating delimiter.
    this[zeroIndex] = token.toUByte()
    this.add(0u) // Terminating delimiter.
    return this
}

/**
 * Un-stuffs a frame which is delimited by COBS. It is in-place modification, so
 * you're probably better off sending the frame in a fresh ArrayList.
 */
internal fun MutableList<UByte>.cobsUnStuff(): MutableList<UByte> {
    if(this.size < 2)
        throw DeFrameException("Frame too short (" + this.size + ")")

    if(this[this.lastIndex] != 0u.toUByte())
        throw DeFrameException("Missing COBS delimiter")

    // A zero code byte cannot be decoded.
    if(this[0] == 0u.toUByte())
        throw DeFrameException("Bad frame start " + this.toUByteArray().toString())

    var zeroIndex = this[0].toInt()

    this.removeFirst()
    this.removeLast()

    val packetLength = this.size

    var numBytesSoFar = 0
    var i = 0
    while (i < packetLength) {
        numBytesSoFar++
        if (numBytesSoFar == zeroIndex) {
            // This position holds a code byte: it becomes a zero in the output and gives the
            // distance to the next one.
            zeroIndex = this[i].toInt()
            this[i] = 0u
            numBytesSoFar = 0
        }
        i++
    }

    // The final code must point exactly at the removed terminator; [02 11 02 22 00] ends with
    // count 1 and code 2 and decodes to [11 00 22].
    if(numBytesSoFar + 1 != zeroIndex)
        throw DeFrameException("Bad frame " + this.toUByteArray().toString())

    return this
}

/**
 * Escape HLDC control (escape + delimiter) bytes. Add {@code 0x7e} to the front and back.
 */
internal fun MutableList<UByte>.hdlcStuff(): MutableList<UByte> {
    val ret = ArrayList<UByte>()
    this.forEach {
        // 0x7e goes out as 7d 5e and 0x7d as 7d 5d.
        if(it.toInt() == HDLC_DELIM.toInt() || it.toInt() == HDLC_ESC.toInt()) {
            ret.add(HDLC_ESC.toUByte())
            ret.add(((it.toInt() xor 0x20) and 0xff).toUByte())
        } else
            ret.add(it)
    }
    ret.add(0, HDLC_DELIM.toUByte())
    ret.add(HDLC_DELIM.toUByte())
    // Escaping grows the list, so the result is built separately and copied back.
    this.clear()
    this.addAll(ret)
    return this
}

/**
 * Un-stuffs a message which was delimited by {@code 0x7e} and stuffed to avoid {@code 0x7e} occuring in
 * the middle of a message.
 *
 * @throws  DeFrameException The frame is too short or a delimiter is missing.
 */
internal fun MutableList<UByte>.hdlcUnStuff(): MutableList<UByte> {
    if(this.size < 2)
        throw DeFrameException("Frame too short (" + this.size + ")")

    if(this[this.lastIndex].toInt() == HDLC_DELIM.toInt() && this[0].toInt() == HDLC_DELIM.toInt()) {
        this.removeFirst() // Remove delimiters
        this.removeLast()

        val ret = ArrayList<UByte>()
        var zeroed = false
        this.forEach {
            // The escape is dropped and the following byte is XORed with 0x20 to restore it.
            if(it.toInt() == HDLC_ESC.toInt()) {
                zeroed = true
            } else {
                if(zeroed) {
                    ret.add(((it.toInt() xor 0x20) and 0xff).toUByte())
                    zeroed = false
                } else
                    ret.add(it)
            }
        }
        this.clear()
        this.addAll(ret)
        return this
    } else
        throw DeFrameException("Missing HDLC delimiter(s)")
}

/**
 * Just make the field a byte array
 */
internal fun List<UByte>.toByteArray() = this.map(UByte::toByte).toByteArray()

/**
 * Calculates an new CRC from old and new bytes, taking care to swap bytes.
 *
 * @param inCrc The old CRC expanded to an word as it entered from the last byte.
 * @param b One new byte-full to accumulate.
 * @return The new CRC expanded to an int
 */
internal fun crcByte(inCrc: Int, b: UByte): Int {
    // After the swap the low byte is the old high byte, into which the new byte is XORed.
    var crc: Int     = inCrc shl 8 or (inCrc shr 8) // Swap bytes
    crc = crc and 0xffff
    crc = crc xor b.toInt()

    // `and` and `shr` share precedence and group left, so this is (crc and 0xff) shr 4.
    crc = crc xor (crc and 0xff shr 4)
    // Together with the lines around it this applies the x^12, x^5 and 1 terms of 0x1021 for all
    // eight bits at once.
    crc = crc xor (crc shl 12)
    crc = crc xor ((crc and 0xff) shl 5)

    // shl 12 pushes bits above 16, cleared here.
    crc = crc and 0x0ffff
    return crc
}

/**
 * Interprets the byte as an unsigned character code.
 */
internal fun UByte.toChar(): Char = this.toInt().toChar()
