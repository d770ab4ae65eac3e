/*
 * Reads and writes signed and unsigned values on a ByteBuffer in the buffer's byte order, masking
 * unsigned reads into the next wider type. Calls without a position argument advance the buffer's
 * position; those taking one leave it unchanged.
 */
package com.lorvinex.util

import java.nio.ByteBuffer

class ByteBufferAccess(private val bb: ByteBuffer) {

    /**
     * Every read of this property consumes one byte, so two reads return different bytes.
     */
    val signedByte: Byte
        get() = bb.get()

    /**
     * Widened to Int so byte 0xFF reads as 255, not -1.
     */
    val unsignedByte: Int
        get() = bb.get().toInt() and 0xFF

    fun putSignedByte(value: Int): ByteBufferAccess {
        bb.put(value.toByte())
        return this
    }

    fun putUnsignedByte(value: Int): ByteBufferAccess {
        // Only the low eight bits are kept: 300 stores 44, and 255 stores byte -1 that
        // unsignedByte reads back as 255.
        bb.put((value and 0xFF).toByte())
        return this
    }

    fun putUnsignedByte(value: Short): ByteBufferAccess = putUnsignedByte(value.toInt())

    fun getUnsignedByte(position: Int): Int =
        bb.get(position).toInt() and 0xFF

    fun putUnsignedByte(position: Int, value: Int) {
        bb.put(position, (value and 0xFF).toByte())
    }

    val signedShort: Int
        get() = bb.short.toInt()

    val unsignedShort: Int
        get() = bb.short.toInt() and 0xFFFF

    fun putSignedShort(value: Int): ByteBufferAccess {
        bb.putShort(value.toShort())
        return this
    }

    fun putUnsignedShort(value: Int): ByteBufferAccess {
        bb.putShort((value and 0xFFFF).toShort())
        return this
    }

    fun getUnsignedShort(position: Int): Int =
        bb.getShort(position).toInt() and 0xFFFF

    fun putUnsignedShort(position: Int, value: Int) {
        bb.putShort(position, (value and 0xFFFF).toShort())
    }

    /**
     * A stored int -1 reads as 4294967295 rather than -1.
     */
    val unsignedInt: Long
        get() = bb.int.toLong() and 0xFFFFFFFFL

    /**
     * Higher bits are dropped, so 4294967297 stores 1; unlike most relative puts, this returns
     * nothing.
     */
    fun putUnsignedInt(value: Long) {
        bb.putInt((value and 0xFFFFFFFFL).toInt())
    }

    fun getUnsignedInt(position: Int): Long =
        bb.getInt(position).toLong() and 0xFFFFFFFFL

    fun putUnsignedInt(position: Int, value: Long) {
        bb.putInt(position, (value and 0xFFFFFFFFL).toInt())
    }

    fun getBytes(len: Int): ByteArray =
        ByteArray(len).also {
            bb.get(it)
        }

    fun putBytes(value: ByteArray): ByteBufferAccess {
        bb.put(value)
        return this
    }
}
