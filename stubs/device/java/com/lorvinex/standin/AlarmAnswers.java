/*
 * Stand-in answers (not app code): a detector mote's handheld mode and alarms, after the key
 * exchange. New form on AM 157 (0x9D): start [31 02 dur32] -> state [33 02 01], stop [32 02] ->
 * state [33 02 00]. Old form on AM 132: no-alarm [10 t32] -> ack [11]; other AM 132 messages
 * (an old detector's picture requests) go to the handler set before (ImageAnswers). alarm()
 * sends an alarm report (v4 layout, [25 04 guid8 type sw3 clock7 trigger temp16 hum16 batt16 seg
 * seq32 pics16], 35 bytes) on AM 129 (0x81); trigger bits 1 PIR, 2 tamper, 0x10 battery. The mote keeps
 * state "handheld" (on or off, as last asked; the old form's 1 ms time is off) and "handheld
 * starts" (how many times it was asked to start).
 */
package com.lorvinex.standin;

public final class AlarmAnswers {
    private AlarmAnswers() {}

    public static void register(StandInMote mote) {
        mote.on(157, (m, src, am, d) -> {
            if (d.length >= 2 && (d[0] == 0x31 || d[0] == 0x32)) {
                handheld(m, d[0] == 0x31);
                m.send(src, 157, new byte[]{0x33, d[1], (byte) (d[0] == 0x31 ? 1 : 0)});
            }
        });
        StandInMote.Handler other = mote.handler(132);
        mote.on(132, (m, src, am, d) -> {
            if (d.length == 5 && d[0] == 0x10) {
                handheld(m, Frames.u16(d, 1) != 0 || Frames.u16(d, 3) != 1);
                m.send(src, 132, new byte[]{0x11});
            } else if (other != null) other.handle(m, src, am, d);
        });
    }

    private static void handheld(StandInMote m, boolean on) {
        m.state.put("handheld", on);
        if (on) m.state.merge("handheld starts", 1, (a, b) -> (Integer) a + (Integer) b);
    }

    public static void alarm(StandInMote m, int trigger) {
        byte[] a = new byte[35], g = StandInCa.unhex(m.guid);
        a[0] = 0x25; a[1] = 4;
        System.arraycopy(g, 0, a, 2, 8);
        a[10] = (byte) m.type;
        a[14] = (byte) (2026 >> 8); a[15] = (byte) 2026; a[16] = 12; a[17] = 17;
        a[21] = (byte) trigger;
        a[26] = (byte) (m.batteryMv >> 8); a[27] = (byte) m.batteryMv;
        m.send(m.connector().phone, 129, a);
    }
}
