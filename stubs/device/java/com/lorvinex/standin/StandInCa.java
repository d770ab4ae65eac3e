/*
 * Stand-in for the device maker's test certificate authority (not app code). It reads the root
 * keys and the device keys from the WebUI stand-in's data file (stubs/webui/sample-data.json) and
 * builds the motes' certificates and key sets from them exactly as WebUiServer.java does
 * (secp160r1, ECDSA over SHA-1 with the same deterministic nonce, 21-byte little-endian numbers),
 * so the server can check what the motes sign. It also makes phone key sets the way the server's
 * certificate endpoints do.
 *   Certificate (96 B): caId | guid[8] | certNum | FF FF | X | Y | r | s   (r, s sign the first 54 bytes)
 *   Key set (161 B):    caId | rootX | rootY | cert | caId | priv
 */
package com.lorvinex.standin;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StandInCa {
    public static final Path SAMPLE_DATA = Path.of("stubs/webui/sample-data.json");
    private static final ECNamedCurveParameterSpec EC = ECNamedCurveTable.getParameterSpec("secp160r1");
    private static final BigInteger N = EC.getN();

    private final Map<String, BigInteger> roots = new LinkedHashMap<>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();

    public StandInCa(Path dataFile) throws IOException {
        try {
            JSONObject d = new JSONObject(Files.readString(dataFile));
            JSONArray r = d.getJSONArray("roots"), v = d.getJSONArray("devices");
            for (int i = 0; i < r.length(); i++)
                roots.put(r.getJSONObject(i).getString("name"), new BigInteger(r.getJSONObject(i).getString("priv"), 16));
            for (int i = 0; i < v.length(); i++)
                if (v.getJSONObject(i).has("priv"))
                    devices.put(v.getJSONObject(i).getString("guid").toUpperCase(), v.getJSONObject(i));
        } catch (org.json.JSONException e) {
            throw new IOException(dataFile + ": " + e.getMessage(), e);
        }
    }

    public StandInCa() throws IOException {
        this(SAMPLE_DATA);
    }

    /** The name of the root that signs this device's certificate. */
    public String rootOf(String guid) {
        return device(guid).optString("root", roots.keySet().iterator().next());
    }

    public int caIdOf(String guid) {
        return device(guid).optInt("ca_id", 13);
    }

    /** The device's 96-byte certificate, byte for byte what the server's --keys prints. */
    public byte[] deviceCert(String guid) {
        JSONObject d = device(guid);
        return cert(caIdOf(guid), unhex(guid), d.optInt("cert_num", 1),
                new BigInteger(d.optString("priv"), 16), roots.get(rootOf(guid)));
    }

    /** The device's 161-byte key set (certificate and private key), for its own DSec module. */
    public byte[] deviceKeySet(String guid) {
        return keySet(caIdOf(guid), roots.get(rootOf(guid)), deviceCert(guid),
                new BigInteger(device(guid).optString("priv"), 16));
    }

    /** The device's key set under another caId and root (e.g. its distributor key set, caId 0x01). */
    public byte[] deviceKeySet(String guid, int caId, String rootName) {
        BigInteger root = roots.get(rootName), priv = new BigInteger(device(guid).optString("priv"), 16);
        if (root == null) throw new IllegalArgumentException("no root " + rootName);
        return keySet(caId, root, cert(caId, unhex(guid), device(guid).optInt("cert_num", 1), priv, root), priv);
    }

    /** A root's public key as key sets carry it: le(X) | le(Y), 42 bytes. */
    public byte[] rootPublic(String rootName) {
        ECPoint r = EC.getG().multiply(roots.get(rootName)).normalize();
        return cat(le(r.getAffineXCoord().toBigInteger()), le(r.getAffineYCoord().toBigInteger()));
    }

    /** Whether the 96-byte certificate's r, s sign its first 54 bytes under the root public key (le X | le Y). */
    public static boolean verifies(byte[] cert, byte[] rootPublic) {
        BigInteger r = unle(cert, 54), s = unle(cert, 75), e = new BigInteger(1, hash("SHA-1", java.util.Arrays.copyOf(cert, 54)));
        if (r.signum() <= 0 || s.signum() <= 0 || r.compareTo(N) >= 0 || s.compareTo(N) >= 0) return false;
        ECPoint q = EC.getCurve().createPoint(unle(rootPublic, 0), unle(rootPublic, 21));
        BigInteger w = s.modInverse(N);
        ECPoint p = EC.getG().multiply(e.multiply(w).mod(N)).add(q.multiply(r.multiply(w).mod(N))).normalize();
        return !p.isInfinity() && p.getAffineXCoord().toBigInteger().mod(N).equals(r);
    }

    static BigInteger unle(byte[] b, int off) {
        byte[] be = new byte[22];
        for (int k = 0; k < 21; k++) be[21 - k] = b[off + k];
        return new BigInteger(be);
    }

    /** A fresh phone key set under the device's root and caId, as the server hands one out. */
    public byte[] phoneKeySetFor(String deviceGuid) {
        return phoneKeySet(caIdOf(deviceGuid), rootOf(deviceGuid), "stand-in");
    }

    public byte[] phoneKeySet(int caId, String rootName, String user) {
        BigInteger root = roots.get(rootName);
        if (root == null) throw new IllegalArgumentException("no root " + rootName);
        BigInteger priv = new BigInteger(200, new SecureRandom()).mod(N.subtract(BigInteger.ONE)).add(BigInteger.ONE);
        byte[] guid = new byte[8];
        System.arraycopy(hash("SHA-256", ("user:" + user).getBytes(StandardCharsets.UTF_8)), 0, guid, 0, 8);
        return keySet(caId, root, cert(caId, guid, 1, priv, root), priv);
    }

    private JSONObject device(String guid) {
        JSONObject d = devices.get(guid.toUpperCase());
        if (d == null) throw new IllegalArgumentException("no device with a key: " + guid);
        return d;
    }

    static byte[] cert(int caId, byte[] guid8, int certNum, BigInteger priv, BigInteger rootKey) {
        ECPoint q = EC.getG().multiply(priv).normalize();
        byte[] body = cat(new byte[]{(byte) caId}, guid8, new byte[]{(byte) certNum, (byte) 0xFF, (byte) 0xFF},
                le(q.getAffineXCoord().toBigInteger()), le(q.getAffineYCoord().toBigInteger()));
        BigInteger[] rs = sign(rootKey, body);
        return cat(body, le(rs[0]), le(rs[1]));
    }

    static byte[] keySet(int caId, BigInteger rootKey, byte[] cert, BigInteger priv) {
        ECPoint r = EC.getG().multiply(rootKey).normalize();
        return cat(new byte[]{(byte) caId}, le(r.getAffineXCoord().toBigInteger()), le(r.getAffineYCoord().toBigInteger()),
                cert, new byte[]{(byte) caId}, le(priv));
    }

    /** ECDSA over SHA-1; k = SHA-256(le(d) | msg | counter) mod (n-1) + 1, as the server signs. */
    static BigInteger[] sign(BigInteger d, byte[] msg) {
        BigInteger e = new BigInteger(1, hash("SHA-1", msg));
        for (int c = 0; ; c++) {
            BigInteger k = new BigInteger(1, hash("SHA-256", le(d), msg, new byte[]{(byte) c}))
                    .mod(N.subtract(BigInteger.ONE)).add(BigInteger.ONE);
            BigInteger r = EC.getG().multiply(k).normalize().getAffineXCoord().toBigInteger().mod(N);
            BigInteger s = k.modInverse(N).multiply(e.add(r.multiply(d))).mod(N);
            if (r.signum() != 0 && s.signum() != 0) return new BigInteger[]{r, s};
        }
    }

    static byte[] le(BigInteger v) {
        byte[] be = v.toByteArray(), out = new byte[21];
        for (int k = 0; k < 21 && k < be.length; k++) out[k] = be[be.length - 1 - k];
        return out;
    }

    static byte[] hash(String alg, byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance(alg);
            for (byte[] p : parts) md.update(p);
            return md.digest();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
