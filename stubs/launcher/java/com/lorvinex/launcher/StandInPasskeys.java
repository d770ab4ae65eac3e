/*
 * Stand-in (not app code) for the phone's passkey provider: a Robolectric shadow of the framework's
 * android.credentials.CredentialManager, which androidx.credentials calls at SDK 34 and later. It
 * holds the passkey of stubs/launcher/passkey.json (the WebUI stand-in's user dave) and answers
 * getCredential for that passkey's rpId as the phone does once its user picks the passkey: a
 * WebAuthn assertion made from the request's challenge - clientDataJSON, authenticatorData (rpId
 * hash, user present and verified, a counter rising across starts) and an ES256 signature with the
 * private key. Another rpId gets TYPE_NO_CREDENTIAL. After cancelNext() the next prompt ends as
 * its user's cancel (TYPE_USER_CANCELED). The launcher lists it in @Config(shadows=...), as a test does.
 */
package com.lorvinex.launcher;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.Executor;

@Implements(value = CredentialManager.class, minSdk = 34)
public class StandInPasskeys {
    public static final Path DATA = Path.of("stubs/launcher/passkey.json");
    private static final String PUBLIC_KEY = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL";
    private static boolean cancelNext;
    private static long counter;

    /** The next prompt is cancelled by its user. */
    public static void cancelNext() {
        cancelNext = true;
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancel,
                                 Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        try {
            if (cancelNext) {
                cancelNext = false;
                throw new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "User cancelled the selector");
            }
            JSONObject key = new JSONObject(Files.readString(DATA));
            for (android.credentials.CredentialOption option : request.getCredentialOptions()) {
                if (!option.getType().equals(PUBLIC_KEY)) continue;
                JSONObject options = new JSONObject(option.getCredentialRetrievalData()
                        .getString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON"));
                if (!key.getString("rp_id").equals(options.optString("rpId"))) continue;
                Bundle data = new Bundle();
                data.putString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON",
                        assertion(context, key, options.getString("challenge")));
                GetCredentialResponse response = new GetCredentialResponse(new Credential(PUBLIC_KEY, data));
                executor.execute(() -> callback.onResult(response));
                return;
            }
            throw new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available");
        } catch (GetCredentialException e) {
            executor.execute(() -> callback.onError(e));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_UNKNOWN, e.toString())));
        }
    }

    /** The authentication response JSON of WebAuthn, signed over authenticatorData and the clientDataJSON hash. */
    private static String assertion(Context context, JSONObject key, String challenge) throws Exception {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        // the origin names the app by a hash; the Robolectric app has no signing certificate, so of its package name
        byte[] clientData = new JSONObject().put("type", "webauthn.get").put("challenge", challenge)
                .put("origin", "android:apk-key-hash:" + b64u(sha256.digest(context.getPackageName().getBytes(StandardCharsets.UTF_8))))
                .put("androidPackageName", context.getPackageName()).toString().getBytes(StandardCharsets.UTF_8);
        counter = Math.max(counter + 1, System.currentTimeMillis() / 1000); // at least the seconds since 1970: rises across starts
        byte[] authData = ByteBuffer.allocate(37).put(sha256.digest(key.getString("rp_id").getBytes(StandardCharsets.UTF_8)))
                .put((byte) 0x05).putInt((int) counter).array(); // flags: user present, user verified
        Signature es256 = Signature.getInstance("SHA256withECDSA");
        es256.initSign(KeyFactory.getInstance("EC").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key.getString("private_key")))));
        es256.update(authData);
        es256.update(sha256.digest(clientData));
        String id = key.getString("credential_id");
        return new JSONObject().put("id", id).put("rawId", id).put("type", "public-key")
                .put("authenticatorAttachment", "platform").put("clientExtensionResults", new JSONObject())
                .put("response", new JSONObject().put("clientDataJSON", b64u(clientData))
                        .put("authenticatorData", b64u(authData)).put("signature", b64u(es256.sign()))
                        .put("userHandle", key.getString("user_handle"))).toString();
    }

    private static String b64u(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
