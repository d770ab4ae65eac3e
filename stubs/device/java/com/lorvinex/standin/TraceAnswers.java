/*
 * Stand-in (not app code) for a mote's route trace on AM 0x8F (plain): StartTrace
 * [01 ver traceId16 dest16] -> TraceComplete [02 1 traceId16 error n {type addr16 rssi lqi}xn],
 * the route mote -> connector -> mote (n = 2: the mote's entry, then the connector's), each entry
 * with the rssi/lqi of its link to the next. Register it on a mote with register(mote); counts the
 * StartTrace messages it gets.
 */
package com.lorvinex.standin;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public final class TraceAnswers {
    public static final int AM = 0x8F;
    public final AtomicInteger started = new AtomicInteger();
    /** Error code sent back (0 ok, 1 destination unreachable, 2 no route). */
    public volatile int error;
    public final int rssi, lqi;

    public TraceAnswers(int rssi, int lqi) {
        this.rssi = rssi; this.lqi = lqi;
    }

    public TraceAnswers register(StandInMote mote) {
        mote.on(AM, (m, src, am, d) -> {
            if (d.length < 4 || d[0] != 1) return;
            started.incrementAndGet();
            StandInConnector c = m.connector();
            m.send(src, AM, ByteBuffer.allocate(16).put((byte) 2).put((byte) 1).put(d[2]).put(d[3]).put((byte) error)
                    .put((byte) 2).put((byte) m.type).putShort((short) m.address).put((byte) rssi).put((byte) lqi)
                    .put((byte) c.type).putShort((short) c.address).put((byte) rssi).put((byte) lqi).array());
        });
        return this;
    }
}
