/*
 * Stand-in answers (not app code): a connector that refuses radio channel changes for a while.
 * refuse(c, n) replaces the connector's AM 124 answers by a SetChannel-only one: the next n
 * SetChannel [15 ch] requests get Error [FF current ch]; later ones are taken as the connector
 * takes them (ChannelSet [16 ch] for ch 11..26). Searches get no answer from then on.
 */
package com.lorvinex.standin;

public final class ChannelAnswers {
    private ChannelAnswers() {}

    public static void refuse(StandInConnector c, int times) {
        int[] left = {times};
        c.on(124, (src, dst, d) -> {
            if (d.length != 2 || d[0] != 0x15) return;
            int ch = d[1] & 0xFF;
            if (left[0]-- <= 0 && ch >= 11 && ch <= 26) c.channel = ch;
            c.send(c.address, src, 124, new byte[]{(byte) (c.channel == ch ? 0x16 : 0xFF), (byte) c.channel});
        });
    }
}
