/*
 * Stand-in (not app code) for a mote's configuration service on AM 0x90: a small parameter table
 * (seq, id, type, default, min, max, value; bytes for string/hex types) that it answers from, so
 * a value set is read back. Register it on a mote with register(mote).
 *   ReqConfList [01] -> ConfList [02 total {seq id32 type}x<=11], as many as needed
 *   ReqParamBySeq [03 seq] / ReqParamById [04 id32] -> ParamInfo [05 id32 seq type def min max value store]
 *   ReqBB [08 id32] -> every BBInfo [09 id32 len fragMax off bytes] at once (fragMax 60)
 *   SetParam [06 id32 value32] -> AckSetParam [0A 0 seq id32 0]
 *   SetBB [07 id32 len fragMax off bytes] -> AckSetParam once every fragment is in
 * Unknown ids get no answer. Limits are not checked: the device stores what it is sent.
 */
package com.lorvinex.standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ConfParamAnswers {
    public static final int AM = 0x90;

    /** One row of the table. */
    public static final class Param {
        public final int seq, type;
        public final long id, def, min, max;
        public volatile long value;
        public volatile byte[] bytes;

        Param(int seq, long id, int type, long def, long min, long max, long value, byte[] bytes) {
            this.seq = seq; this.id = id; this.type = type; this.def = def; this.min = min; this.max = max;
            this.value = value; this.bytes = bytes;
        }
    }

    public final List<Param> table = new ArrayList<>();
    private final Map<Long, byte[]> incoming = new HashMap<>();

    /** Adds an integer parameter (type 0x13 unsigned, 0x23 signed). */
    public ConfParamAnswers add(long id, int type, long def, long min, long max, long value) {
        table.add(new Param(table.size() + 1, id, type, def, min, max, value, null));
        return this;
    }

    /** Adds a bulk-buffer parameter (type 0x01 string, 0x02 hex). */
    public ConfParamAnswers addBytes(long id, int type, byte[] value) {
        table.add(new Param(table.size() + 1, id, type, 0, 0, 0, 0, value));
        return this;
    }

    public Param get(long id) {
        for (Param p : table) if (p.id == id) return p;
        return null;
    }

    public String text(long id) {
        return new String(get(id).bytes, StandardCharsets.US_ASCII);
    }

    public ConfParamAnswers register(StandInMote mote) {
        mote.on(AM, (m, src, am, d) -> answer(m, src, d));
        return this;
    }

    private synchronized void answer(StandInMote m, int src, byte[] d) {
        ByteBuffer in = ByteBuffer.wrap(d);
        int header = in.get() & 0xFF;
        if (header == 0x01) {
            for (int i = 0; i < table.size(); i += 11) {
                ByteBuffer out = ByteBuffer.allocate(2 + 6 * Math.min(11, table.size() - i));
                out.put((byte) 2).put((byte) table.size());
                for (Param p : table.subList(i, Math.min(i + 11, table.size())))
                    out.put((byte) p.seq).putInt((int) p.id).put((byte) p.type);
                m.send(src, AM, out.array());
            }
            return;
        }
        Param p = header == 0x03 ? table.stream().filter(x -> x.seq == (d[1] & 0xFF)).findFirst().orElse(null)
                : get(in.getInt() & 0xFFFFFFFFL);
        if (p == null) return;
        if (header == 0x03 || header == 0x04) {
            m.send(src, AM, ByteBuffer.allocate(24).put((byte) 5).putInt((int) p.id).put((byte) p.seq).put((byte) p.type)
                    .putInt((int) p.def).putInt((int) p.min).putInt((int) p.max).putInt((int) p.value).put((byte) 0).array());
        } else if (header == 0x08) {
            byte[] v = p.bytes;
            for (int off = 0; off == 0 || off < v.length; off += 60) {
                int n = Math.min(60, v.length - off);
                m.send(src, AM, ByteBuffer.allocate(8 + n).put((byte) 9).putInt((int) p.id)
                        .put((byte) v.length).put((byte) 60).put((byte) off).put(v, off, n).array());
            }
        } else if (header == 0x06) {
            p.value = in.getInt() & 0xFFFFFFFFL;
            ack(m, src, p);
        } else if (header == 0x07) {
            int len = in.get() & 0xFF, fragMax = in.get() & 0xFF, off = in.get() & 0xFF;
            byte[] buf = incoming.computeIfAbsent(p.id, k -> new byte[len]);
            in.get(buf, off, Math.min(d.length - 8, len - off));
            if (off + fragMax >= len) {
                p.bytes = buf;
                incoming.remove(p.id);
                ack(m, src, p);
            }
        }
    }

    private static void ack(StandInMote m, int src, Param p) {
        m.send(src, AM, ByteBuffer.allocate(8).put((byte) 0x0A).put((byte) 0).put((byte) p.seq)
                .putInt((int) p.id).put((byte) 0).array());
    }

    /** Hex bytes from "01 02 ..", for hex-typed values. */
    public static byte[] bytes(int... b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int x : b) out.write(x);
        return out.toByteArray();
    }
}
