/*
 * Stand-in for a mote's certificate change (not app code), added to a StandInMote by
 * StandInConnector.load(). The mote secures AM 134 under caId 0x01 with its distributor key set
 * (its own key under the distributor root, built by StandInCa) and trusts the roots it is given.
 *   AM 134 (secured, caId 0x01), payload [type id info maxFrag data..]:
 *   Init [05 id 00 00] -> Start [03 id 00 00 guid8]
 *   CertData [04 id offset maxFrag bytes] -> stored at offset; once all 161 bytes of the key set
 *     are in: Success [01 id 00 00] when its root is trusted, its certificate verifies under that
 *     root and carries the mote's GUID; else Failed [02 id err 00] (2 root not found, 4 ECDSA
 *     verify, 10 invalid GUID)
 *   Confirm [08 id 00 00] -> Success [01 ..] and the new key set is loaded (it replaces the mote's
 *     key set of the same caId); SendData [07 ..] while bytes are missing; Failed as above.
 */
package com.lorvinex.standin;

import java.util.Arrays;
import java.util.List;

public final class CertAnswers {
    static final int KEY_SET = 161;
    /** The key set the mote took last, or null. */
    public volatile byte[] loaded;

    private final byte[] received = new byte[KEY_SET];
    private final boolean[] have = new boolean[KEY_SET];
    private int error = -1;

    public static CertAnswers register(StandInMote mote, StandInCa ca, String distributorRoot, List<String> trustedRoots) {
        CertAnswers answers = new CertAnswers();
        mote.loadKeySet(ca.deviceKeySet(mote.guid, 0x01, distributorRoot));
        mote.secure(134, 0x01);
        List<byte[]> trusted = trustedRoots.stream().map(ca::rootPublic).toList();
        mote.on(134, (m, src, am, d) -> {
            if (d.length < 4) return;
            int id = d[1] & 0xFF;
            switch (d[0]) {
                case 5 -> {
                    Arrays.fill(answers.have, false);
                    answers.error = -1;
                    m.send(src, 134, StandInCa.cat(new byte[]{3, (byte) id, 0, 0}, StandInCa.unhex(m.guid)));
                }
                case 4 -> {
                    int off = d[2] & 0xFF;
                    for (int i = 4; i < d.length && off + i - 4 < KEY_SET; i++) {
                        answers.received[off + i - 4] = d[i];
                        answers.have[off + i - 4] = true;
                    }
                    if (answers.complete()) answers.answer(m, src, id, trusted, false);
                }
                case 8 -> {
                    if (answers.complete()) answers.answer(m, src, id, trusted, true);
                    else m.send(src, 134, new byte[]{7, (byte) id, 0, 0});
                }
                default -> { }
            }
        });
        return answers;
    }

    private boolean complete() {
        for (boolean b : have) if (!b) return false;
        return true;
    }

    private void answer(StandInMote m, int src, int id, List<byte[]> trusted, boolean confirm) {
        byte[] root = Arrays.copyOfRange(received, 1, 43), cert = Arrays.copyOfRange(received, 43, 139);
        error = trusted.stream().noneMatch(t -> Arrays.equals(t, root)) ? 2
                : !StandInCa.verifies(cert, root) ? 4
                : !Arrays.equals(Arrays.copyOfRange(cert, 1, 9), StandInCa.unhex(m.guid)) ? 10 : 0;
        if (error != 0) {
            m.send(src, 134, new byte[]{2, (byte) id, (byte) error, 0});
            return;
        }
        m.send(src, 134, new byte[]{1, (byte) id, 0, 0});
        if (confirm) {
            loaded = received.clone();
            m.loadKeySet(loaded);
        }
    }
}
