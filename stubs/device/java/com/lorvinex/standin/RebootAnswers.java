/*
 * Stand-in for a mote's reboot command (not app code), added to a StandInMote by StandInConnector.load():
 *   AM 137 (secured) Reboot [40 ver] -> RebootAck [41 ver] while answering is on; no answer when off.
 */
package com.lorvinex.standin;

public final class RebootAnswers {
    public volatile boolean answering = true;
    public volatile int reboots;

    public static RebootAnswers addTo(StandInMote mote) {
        RebootAnswers answers = new RebootAnswers();
        mote.on(137, (m, src, am, d) -> {
            if (d.length < 2 || d[0] != 0x40 || !answers.answering) return;
            answers.reboots++;
            m.send(src, 137, new byte[]{0x41, d[1]});
        });
        return answers;
    }
}
