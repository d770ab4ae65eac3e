/*
 * Stand-in answers (not app code): a bridge mote's modem logging on AM 164 (0xA4), after the key
 * exchange. Turn on [01 01 dur32] -> TurnedOn [10 01 dur32]; turn off [02 01] -> TurnedOff [20 01];
 * connect modem [07 01] -> [70 01 ok]; power down [06 01] -> [60 01 ok]; get modem state [05 01]
 * gets no answer. log() sends one log line as the modem would: a header
 * [03 01 seq ts32 type total len bytes] with the first chunk, then segments [04 seq n len bytes].
 */
package com.lorvinex.standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class ModemLogAnswers {
    private ModemLogAnswers() {}

    public static final int AM = 164;

    public static void register(StandInMote mote, boolean connectOk, boolean powerDownOk) {
        mote.on(AM, (m, src, am, d) -> {
            if (d.length < 2) return;
            switch (d[0]) {
                case 0x01: m.send(src, AM, new byte[]{0x10, 1, d[2], d[3], d[4], d[5]}); break;
                case 0x02: m.send(src, AM, new byte[]{0x20, 1}); break;
                case 0x07: m.send(src, AM, new byte[]{0x70, 1, (byte) (connectOk ? 1 : 0)}); break;
                case 0x06: m.send(src, AM, new byte[]{0x60, 1, (byte) (powerDownOk ? 1 : 0)}); break;
                default: break;
            }
        });
    }

    /** Sends text as log line seq of the given type (1 state, 2 command, 3 response), chunk bytes a message. */
    public static void log(StandInMote m, int seq, int type, String text, int chunk) {
        log(m, seq, type, text, chunk, -1);
    }

    /** As log(), with segment lost left out, as the radio may lose it. */
    public static void log(StandInMote m, int seq, int type, String text, int chunk, int lost) {
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        int total = (b.length + chunk - 1) / chunk, ts = 1000 * seq;
        byte[] first = Arrays.copyOf(new byte[]{3, 1, (byte) seq, (byte) (ts >> 24), (byte) (ts >> 16),
                (byte) (ts >> 8), (byte) ts, (byte) type, (byte) total, (byte) Math.min(chunk, b.length)}, 10 + Math.min(chunk, b.length));
        System.arraycopy(b, 0, first, 10, first.length - 10);
        int phone = m.connector().phone;
        m.send(phone, AM, first);
        for (int n = 1; n < total; n++) {
            if (n == lost) continue;
            int len = Math.min(chunk, b.length - n * chunk);
            byte[] seg = Arrays.copyOf(new byte[]{4, (byte) seq, (byte) n, (byte) len}, 4 + len);
            System.arraycopy(b, n * chunk, seg, 4, len);
            m.send(phone, AM, seg);
        }
    }
}
