/*
 * Parses and serializes a fixed 96-byte certificate layout: caId, an 8-byte guid, certNum, a
 * 2-byte expiration, then four 21-byte arrays nodeX, nodeY, r and s. Every field is a single byte
 * or a byte array, so the little-endian order set on the buffers never changes a value.
 */
package com.lorvinex.security;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Certificate {
    public byte caId;
    public byte[] guid = new byte[8];
    public byte certNum;
    public byte[] expiration = new byte[2];
    public byte[] nodeX = new byte[21];
    public byte[] nodeY = new byte[21];
    public byte[] r = new byte[21];
    public byte[] s = new byte[21];

    public static Certificate fromBytes(byte[] data) {
        // 1 + 8 + 1 + 2 + 4 × 21 = 96 bytes. A shorter array is rejected, and bytes past 96 are
        // ignored.
        if (data.length < 1 + 8 + 1 + 2 + 21 * 4) {
            throw new IllegalArgumentException("Certificate data too short");
        }

        Certificate cert = new Certificate();
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        // Each bulk get fills the preallocated array fully, so the array lengths above set how
        // many bytes each field takes.
        cert.caId = bb.get();
        bb.get(cert.guid);
        cert.certNum = bb.get();
        bb.get(cert.expiration);
        bb.get(cert.nodeX);
        bb.get(cert.nodeY);
        bb.get(cert.r);
        bb.get(cert.s);

        return cert;
    }

    public byte[] toBytes() {
        // The buffer holds exactly 96 bytes. If a public array was replaced by a longer one, put
        // throws BufferOverflowException; shorter arrays leave trailing zeros in the returned
        // array.
        ByteBuffer bb = ByteBuffer.allocate(1 + 8 + 1 + 2 + 21 * 4).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(caId);
        bb.put(guid);
        bb.put(certNum);
        bb.put(expiration);
        bb.put(nodeX);
        bb.put(nodeY);
        bb.put(r);
        bb.put(s);
        return bb.array();
    }
}
