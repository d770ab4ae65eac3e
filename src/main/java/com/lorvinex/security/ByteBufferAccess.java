/*
 * Wraps a ByteBuffer with unsigned reads and writes at 8, 16 and 32 bits. Methods without an
 * offset use and advance the buffer's position, while offset variants leave the position
 * unchanged. Byte order comes from the wrapped buffer. Reads mask the value so it is widened
 * without a sign: byte FF reads as 255, not -1. Writes keep only the low bits:
 * putUnsignedByte(300) stores 44.
 */
package com.lorvinex.security;

import java.nio.ByteBuffer;

public class ByteBufferAccess {
    private ByteBuffer bb;
    public ByteBufferAccess(ByteBuffer bb) {
        this.bb = bb;
    }

    public short getUnsignedByte() {
        return (short) (bb.get() & 0xff);
    }

    public void putUnsignedByte(int value) {
        bb.put((byte) (value & 0xff));
    }

    public short getUnsignedByte(int offset) {
        return (short) (bb.get(offset) & 0xff);
    }

    public void putUnsignedByte(int offset, int value) {
        bb.put(offset, (byte) (value & 0xff));
    }

    public int getUnsignedShort() {
        return bb.getShort() & 0xffff;
    }

    public void putUnsignedShort(int value) {
        bb.putShort((short) (value & 0xffff));
    }

    public int getUnsignedShort(int offset) {
        return bb.getShort(offset) & 0xffff;
    }

    public void putUnsignedShort(int offset, int value) {
        bb.putShort(offset, (short) (value & 0xffff));
    }

    public long getUnsignedInt() {
        // The long mask 0xffffffffL keeps the result positive: FF FF FF FF reads as 4294967295
        // rather than -1.
        return (bb.getInt() & 0xffffffffL);
    }

    public void putUnsignedInt(long value) {
        bb.putInt((int) (value & 0xffffffffL));
    }

    public long getUnsignedInt(int offset) {
        return (bb.getInt(offset) & 0xffffffffL);
    }

    public void putUnsignedInt(int offset, long value) {
        bb.putInt(offset, (int) (value & 0xffffffffL));
    }

    /**
     * Copies the next size bytes and advances the position; it throws BufferUnderflowException if
     * fewer than size bytes remain.
     */
    public byte[] getBytes(int size) {
        byte[] b = new byte[size];
        bb.get(b);
        return b;
    }

    public void putBytes(byte[] b) {
        bb.put(b);
    }
}
