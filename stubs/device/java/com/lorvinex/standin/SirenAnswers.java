/*
 * Stand-in answers (not app code): a siren mote (type 18) on AM 163, after the key exchange.
 * Activate [36 01 dur16] -> Activated [37 01], and Deactivated [39 01] when the dur seconds are
 * over; deactivate [38 01] -> Deactivated [39 01] at once.
 */
package com.lorvinex.standin;

public final class SirenAnswers {
    private SirenAnswers() {}

    public static void register(StandInMote mote) {
        mote.on(163, (m, src, am, d) -> {
            if (d.length == 4 && d[0] == 54) {
                m.send(src, 163, new byte[]{55, 1});
                if (m.state.put("sounding", true) == null)
                    m.connector().schedule(1000L * Frames.u16(d, 2), () -> off(m, src));
            } else if (d.length == 2 && d[0] == 56) {
                m.state.remove("sounding");
                m.send(src, 163, new byte[]{57, 1});
            }
        });
    }

    private static void off(StandInMote m, int phone) {
        if (m.state.remove("sounding") != null) m.send(phone, 163, new byte[]{57, 1});
    }
}
