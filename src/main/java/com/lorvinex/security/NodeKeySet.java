/*
 * Parses a fixed-length key bundle in this order: root CA id, root public key coordinates, a
 * 96-byte certificate, node CA id and node private key.
 */
package com.lorvinex.security;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NodeKeySet {
    public byte rootCaId;
    public byte[] rootPublicKeyX = new byte[21];
    public byte[] rootPublicKeyY = new byte[21];
    public byte[] certData = new byte[96];
    public Certificate cert;
    public byte nodeCaId;
    public byte[] nodePrivateKey = new byte[21];

    public static NodeKeySet fromBytes(byte[] data) {
        // The minimum is 1+21+21+96+1+21 = 161 bytes; any bytes beyond that are ignored.
        if (data.length < 1 + 21 + 21 + 96 + 1 + 21) {
            throw new IllegalArgumentException("NodeKeySet data too short: " + data.length);
        }

        NodeKeySet ks = new NodeKeySet();
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        ks.rootCaId = buf.get();
        buf.get(ks.rootPublicKeyX);
        buf.get(ks.rootPublicKeyY);
        buf.get(ks.certData);
        ks.cert = Certificate.fromBytes(ks.certData);

        ks.nodeCaId = buf.get();
        buf.get(ks.nodePrivateKey);

        return ks;
    }

    /**
     * Uses the CA id inside the parsed certificate rather than rootCaId or nodeCaId, and falls
     * back to 0 when no certificate object is set.
     */
    public byte getCaId() {
        return cert != null ? cert.caId : 0;
    }
}
