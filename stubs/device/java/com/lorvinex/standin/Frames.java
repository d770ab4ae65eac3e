/*
 * Stand-in for the connector's serial side (not app code): the HDLC framing a TinyOS connector
 * speaks on its Bluetooth SPP / USB link. It decodes what the phone writes
 * (7E | 44 seq 00 | dst | src | len | group | type | payload | crcL crcH | 7E, escaped with 7D ^20)
 * and encodes what the connector sends back (7E | 45 00 | same AM header | payload | crc | 7E).
 * CRC-16/CCITT (poly 0x1021, init 0) over everything between the flags, sent low byte first.
 */
package com.lorvinex.standin;

import java.io.ByteArrayOutputStream;

final class Frames {
    private Frames() {}

    static final int FLAG = 0x7E, ESC = 0x7D, PACKET_ACK = 0x44, PACKET_NOACK = 0x45, ACK = 0x43;

    /** One ActiveMessage taken off the wire. seq is -1 for frames that asked for no ack. */
    static final class Frame {
        final int seq, dst, src, group, type;
        final byte[] data;

        Frame(int seq, int dst, int src, int group, int type, byte[] data) {
            this.seq = seq; this.dst = dst; this.src = src; this.group = group; this.type = type; this.data = data;
        }

        @Override
        public String toString() {
            return String.format("%04X->%04X am %d: %s", src, dst, type, hex(data));
        }
    }

    /** Reads a byte stream one byte at a time and hands back whole frames with a good CRC. */
    static final class Decoder {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        private boolean inFrame, escaped;

        /** Returns the frame this byte completes, or null. Bad frames are dropped. */
        Frame feed(int b) {
            if (b == FLAG) {
                byte[] body = buf.toByteArray();
                buf.reset();
                escaped = false;
                inFrame = true;
                return body.length > 0 ? parse(body) : null;
            }
            if (!inFrame) return null;
            if (b == ESC) { escaped = true; return null; }
            buf.write(escaped ? b ^ 0x20 : b);
            escaped = false;
            return null;
        }

        private static Frame parse(byte[] f) {
            int n = f.length;
            if (n < 4 || crc(f, 0, n - 2) != ((f[n - 2] & 0xFF) | (f[n - 1] & 0xFF) << 8)) return null;
            int p = f[0] & 0xFF;
            int h = p == PACKET_ACK ? 3 : p == PACKET_NOACK ? 2 : -1;
            if (h < 0 || n < h + 7 + 2) return null;
            int len = f[h + 4] & 0xFF;
            if (h + 7 + len + 2 != n) return null;
            byte[] data = new byte[len];
            System.arraycopy(f, h + 7, data, 0, len);
            return new Frame(p == PACKET_ACK ? f[1] & 0xFF : -1, u16(f, h), u16(f, h + 2),
                    f[h + 5] & 0xFF, f[h + 6] & 0xFF, data);
        }
    }

    /** A frame from the connector to the phone: 45 00 header, as TinyOS sends without ack. */
    static byte[] encode(int src, int dst, int group, int type, byte[] data) {
        byte[] f = new byte[2 + 7 + data.length];
        f[0] = (byte) PACKET_NOACK;
        f[2] = (byte) (dst >> 8); f[3] = (byte) dst;
        f[4] = (byte) (src >> 8); f[5] = (byte) src;
        f[6] = (byte) data.length; f[7] = (byte) group; f[8] = (byte) type;
        System.arraycopy(data, 0, f, 9, data.length);
        return wrap(f);
    }

    /** The serial-level ack for a frame that asked for one: 7E 43 seq crc 7E. */
    static byte[] ack(int seq) {
        return wrap(new byte[]{(byte) ACK, (byte) seq});
    }

    private static byte[] wrap(byte[] body) {
        int c = crc(body, 0, body.length);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(FLAG);
        for (int i = 0; i < body.length + 2; i++) {
            int b = i < body.length ? body[i] & 0xFF : i == body.length ? c & 0xFF : c >> 8;
            if (b == FLAG || b == ESC) { o.write(ESC); o.write(b ^ 0x20); } else o.write(b);
        }
        o.write(FLAG);
        return o.toByteArray();
    }

    static int crc(byte[] d, int from, int to) {
        int c = 0;
        for (int i = from; i < to; i++) {
            c ^= (d[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) c = ((c & 0x8000) != 0 ? c << 1 ^ 0x1021 : c << 1) & 0xFFFF;
        }
        return c;
    }

    static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
