/*
 * Static crypto helpers built on Bouncy Castle: SHA-1, random bytes, AES-CCM, and ECDH and ECDSA
 * on secp160r1, with curve coordinates and signature values given little-endian and reversed
 * before use. selectCertificate picks a certificate from two pieces of shared static state: it
 * pops temporaryCertificates first and falls back to the callback set by addCertFetchCallBack.
 * Apart from the SHA-1 helpers, failures come back as null or false rather than as exceptions.
 */
package com.lorvinex.security;

import android.util.Log;

import com.lorvinex.util.Utility;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Objects;
import java.util.Stack;
import java.util.function.Function;

import javax.crypto.KeyAgreement;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.CCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;

public class CryptoHelper
{
    private final static String PROVIDER = "BC";
    private static Function<FetchCertRequest, byte[]> fetchCertCallback = null;

    static {
        // Security.addProvider does nothing when a provider with the same name is already
        // installed. Removing "BC" first makes the freshly created BouncyCastleProvider the one
        // that later getInstance(..., PROVIDER) calls find.
        Security.removeProvider(PROVIDER);
        Security.addProvider(new BouncyCastleProvider());
    }
    /**
     * Works last in, first out: selectCertificate pops the most recently pushed certificate, under
     * a lock on this stack, and each certificate is used only once.
     */
    public final static Stack<byte[]> temporaryCertificates = new Stack<>();

    /**
     * Add a callback for fetching certificates on the fly
     *
     * @param callback the callback to call when a certificate is needed. It returns the certificate bytes.
     */
    public static void addCertFetchCallBack(Function<FetchCertRequest, byte[]> callback)
    {
        // Replaces any earlier callback; only the latest one is used by selectCertificate.
        fetchCertCallback = callback;
    }

    public static byte[] sha1(byte[] data)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return md.digest(data);
        }
        catch(NoSuchAlgorithmException ex)
        {
            throw new RuntimeException("SHA-1 algorithm not available", ex);
        }
    }

    /**
     * Hashes the parts in argument order, giving the same digest as sha1 over their concatenation.
     */
    public static byte[] sha1Multi(byte[]... parts)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            for(byte[] part : parts) md.update(part);
            return md.digest();
        }
        catch(NoSuchAlgorithmException ex)
        {
            throw new RuntimeException("SHA-1 algorithm not available", ex);
        }
    }

    public static byte[] secureRandom(int numBytes)
    {
        byte[] out = new byte[numBytes];
        new SecureRandom().nextBytes(out);
        return out;
    }

    /**
     * macSize is given in bytes and passed to AEADParameters in bits. The result is the ciphertext
     * followed by the tag, for example 10 plaintext bytes with macSize 4 give 14 bytes. Any
     * exception, such as a nonce length CCM rejects, returns null.
     */
    public static byte[] aesCcmEncrypt(byte[] key, byte[] nonce, byte[] aad, byte[] plaintext, int macSize)
    {
        try
        {
            CCMModeCipher cipher = CCMBlockCipher.newInstance(AESEngine.newInstance());
            cipher.init(true, new AEADParameters(new KeyParameter(key), macSize * 8, nonce, aad));
            byte[] out = new byte[cipher.getOutputSize(plaintext.length)];
            int outLen = cipher.processBytes(plaintext, 0, plaintext.length, out, 0);
            cipher.doFinal(out, outLen);
            return out;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * The output is ciphertext.length − macSize bytes. A tag mismatch makes doFinal throw, and the
     * method then logs and returns null, so callers must treat null as failed authentication.
     */
    public static byte[] aesCcmDecrypt(byte[] key, byte[] nonce, byte[] aad, byte[] ciphertext, int macSize)
    {
        try
        {
            CCMModeCipher cipher = CCMBlockCipher.newInstance(AESEngine.newInstance());
            cipher.init(false, new AEADParameters(new KeyParameter(key), macSize * 8, nonce, aad));
            byte[] out = new byte[cipher.getOutputSize(ciphertext.length)];
            int outLen = cipher.processBytes(ciphertext, 0, ciphertext.length, out, 0);
            cipher.doFinal(out, outLen);
            return out;
        }
        catch(Exception ex)
        {
            Log.d("dsec", ex.getMessage());
            return null;
        }
    }

    public static byte[] ecdhAgree(byte[] privateScalar, byte[] peerX, byte[] peerY)
    {
        try {
            // The peer coordinates are reversed from little-endian, but privateScalar is read as a
            // big-endian unsigned number as given.
            var params = ECNamedCurveTable.getParameterSpec("secp160r1");

            // Create private key from scalar
            var privKeySpec = new ECPrivateKeySpec(
                    new BigInteger(1, privateScalar),
                    params
            );
            var kf = KeyFactory.getInstance("EC", PROVIDER);
            PrivateKey privateKey = kf.generatePrivate(privKeySpec);

            var peerPoint = params.getCurve().createPoint(
                    new BigInteger(1, reverseBytes(peerX)),
                    new BigInteger(1, reverseBytes(peerY))
            );
            var peerKeySpec = new ECPublicKeySpec(peerPoint, params);
            PublicKey peerKey = kf.generatePublic(peerKeySpec);

            KeyAgreement ka = KeyAgreement.getInstance("ECDH", PROVIDER);
            ka.init(privateKey);
            ka.doPhase(peerKey, true);

            byte[] shared = ka.generateSecret();

            // The key always has 24 bytes: up to 23 bytes of the shared secret, then 0x01 at index
            // 23. With a 20-byte secp160r1 secret, indexes 0–19 hold the secret and 20–22 stay
            // zero.
            byte[] sessionKey = new byte[24];
            System.arraycopy(shared, 0, sessionKey, 0, Math.min(shared.length, 23));
            sessionKey[23] = (byte)0x01;

            return sessionKey;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean ecdsaVerify(byte[] publicX, byte[] publicY, byte[] hash, byte[] rBytes, byte[] sBytes)
    {
        try {
            // The hash argument is hashed again with SHA-1, so the signature is checked against
            // SHA-1(hash) rather than against hash itself.
            var messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(hash);
            var hash2 = messageDigest.digest();
            var params = ECNamedCurveTable.getParameterSpec("secp160r1");

            var pubPoint = params.getCurve().createPoint(
                    new BigInteger(1, reverseBytes(publicX)),
                    new BigInteger(1, reverseBytes(publicY))
            );

            // Signature values arrive little-endian, like the coordinates, and are reversed before
            // being read as unsigned integers.
            var r = new BigInteger(1, reverseBytes(rBytes));
            var s = new BigInteger(1, reverseBytes(sBytes));

            // Use Bouncy Castle's ECDSA signature verification directly
            var signer = new ECDSASigner();
            signer.init(false, new ECPublicKeyParameters(
                    pubPoint,
                    new ECDomainParameters(
                            params.getCurve(),
                            params.getG(),
                            params.getN(),
                            params.getH()
                    )
            ));

            // Any exception, such as coordinates that do not give a valid point, is logged and
            // returns false, so the caller sees it the same way as a signature that fails to
            // verify.
            return signer.verifySignature(hash2, r, s);
        } catch (Exception e) {
            Log.e("CryptoHelper", "ECDSA verify exception", e);
            return false;
        }
    }

    // Helper to reverse byte order if needed
    private static byte[] reverseBytes(byte[] in) {
        // Reverses every time, with no check of the source order. Callers use it to turn
        // little-endian input into the big-endian order that BigInteger(1, ...) expects.
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; ++i)
            out[i] = in[in.length - 1 - i];
        return out;
    }

    /**
     * The compact constructor rejects a null guid, a null cert or an empty cert. In
     * selectCertificate, that exception is caught along with callback failures, and null is
     * returned.
     */
    public record FetchCertRequest(String guid, byte[] cert) {
        public FetchCertRequest {
            Objects.requireNonNull(guid);
            if (Objects.requireNonNull(cert).length == 0) {
                throw new IllegalArgumentException("cert length must be > 0");
            }
        }
    }

    /**
     * Certificates on the stack take priority over the callback. The result is null when the stack
     * is empty and either no callback is set or the callback throws.
     */
    public static byte[] selectCertificate(byte[] guid, byte[] ownCert)
    {
        String guidHex = Utility.toHexString(guid, guid.length);
        Log.d("dsec", String.format("selectCertificate called for device guid=%s", guidHex));
        // check stack first
        byte[] cert;
        synchronized (temporaryCertificates) {
            cert = temporaryCertificates.isEmpty() ? null : temporaryCertificates.pop();
        }
        if(cert != null)
        {
            Log.d("CryptoHelper", "Using temporary certificate for device guid=" + guidHex + " (remaining on stack: " + temporaryCertificates.size() + ")");
            return cert;
        }
        // then try callback
        if(fetchCertCallback == null) {
            Log.e("CryptoHelper", "fetchCertCallback is null — configureDSec has not run yet");
            return null;
        }
        try {
            Log.d("CryptoHelper", "Fetching certificate from backend for device guid=" + guidHex);
            // The guid reaches the callback as a hex string of all its bytes, together with
            // ownCert.
            return fetchCertCallback.apply(new FetchCertRequest(guidHex, ownCert));
        }
        catch (Exception e) {
            String msg = "Exception in fetchCertCallback for device guid=" + guidHex;

            Log.e("dsec", msg, e);
            return null;
        }
    }
}
