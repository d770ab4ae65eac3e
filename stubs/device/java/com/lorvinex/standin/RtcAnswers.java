/*
 * Stand-in for a mote's real-time clock (not app code), added to a StandInMote by StandInConnector.load():
 *   AM 128 (secured) GetRtc [E1] -> Rtc [F1, year u16, mon 0-11, mday, hour, min, sec, week,
 *   wday 0-6, yday u16 0-365] from the mote's clock (this machine's, in UTC) while answering is
 *   on; no answer when off. Other AM 128 messages get no answer.
 */
package com.lorvinex.standin;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.IsoFields;

public final class RtcAnswers {
    public volatile boolean answering = true;
    public volatile int asked;

    public static RtcAnswers addTo(StandInMote mote) {
        RtcAnswers answers = new RtcAnswers();
        mote.on(128, (m, src, am, d) -> {
            if (d.length != 1 || (d[0] & 0xFF) != 0xE1) return;
            answers.asked++;
            if (answers.answering) m.send(src, 128, rtc(ZonedDateTime.now(ZoneOffset.UTC)));
        });
        return answers;
    }

    /** The Rtc payload of a time, in the fields of C's struct tm. */
    static byte[] rtc(ZonedDateTime t) {
        int year = t.getYear(), yday = t.getDayOfYear() - 1;
        return new byte[]{(byte) 0xF1, (byte) (year >> 8), (byte) year, (byte) (t.getMonthValue() - 1),
                (byte) t.getDayOfMonth(), (byte) t.getHour(), (byte) t.getMinute(), (byte) t.getSecond(),
                (byte) t.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR), (byte) (t.getDayOfWeek().getValue() % 7),
                (byte) (yday >> 8), (byte) yday};
    }
}
