/*
 * Stand-in for a mote's claiming firmware (not app code), added to a StandInMote by StandInConnector.load():
 *   AM 171 (plain) token signature: Request [01 ver 20 token32] -> Response [02 ver 2A r(21 LE) s(21 LE)],
 *     ECDSA secp160r1/SHA-1 over the token with the mote's key (as the WebUI stand-in checks it), then
 *     the mote's 96-byte certificate as CertData [04 maxFrag certSize offset bytes...] in two fragments.
 *   AM 170 (secured) claim flag: [01 00 flag] -> sets mote.claimed, Ack [02 00 00].
 * badSignature makes it sign another message than the token, so the server refuses the claim.
 */
package com.lorvinex.standin;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

public final class ClaimAnswers {
    public volatile boolean badSignature;

    public static ClaimAnswers addTo(StandInMote mote) throws IOException {
        ClaimAnswers answers = new ClaimAnswers();
        StandInCa ca = new StandInCa();
        byte[] keySet = ca.deviceKeySet(mote.guid), cert = ca.deviceCert(mote.guid);
        byte[] le = Arrays.copyOfRange(keySet, keySet.length - 21, keySet.length), be = new byte[22];
        for (int i = 0; i < 21; i++) be[21 - i] = le[i];
        BigInteger priv = new BigInteger(be);
        mote.on(171, (m, src, am, d) -> {
            if (d.length < 3 || d[0] != 1) return;
            byte[] token = Arrays.copyOfRange(d, 3, 3 + (d[2] & 0xFF));
            if (answers.badSignature) token[0] ^= 1;
            BigInteger[] rs = StandInCa.sign(priv, token);
            m.send(src, 171, StandInCa.cat(new byte[]{2, d[1], 42}, StandInCa.le(rs[0]), StandInCa.le(rs[1])));
            m.send(src, 171, StandInCa.cat(new byte[]{4, 64, (byte) cert.length, 0}, Arrays.copyOfRange(cert, 0, 64)));
            m.send(src, 171, StandInCa.cat(new byte[]{4, 64, (byte) cert.length, 64}, Arrays.copyOfRange(cert, 64, cert.length)));
        });
        mote.on(170, (m, src, am, d) -> {
            if (d.length < 3 || d[0] != 1) return;
            m.claimed = d[2] == 1;
            m.send(src, 170, new byte[]{2, 0, 0});
        });
        return answers;
    }
}
