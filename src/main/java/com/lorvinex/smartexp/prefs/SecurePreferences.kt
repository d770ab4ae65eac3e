/*
 * Encrypts and decrypts strings with a 256-bit AES key held in an in-memory BKS keystore.
 * createKeystore must run first, and the KeyStore it returns is passed to both public methods.
 * Those methods fetch the key by alias and hand the bytes to the private encrypt/decrypt pair. The
 * Base64 text carries a random IV followed by the CBC output, and failures are logged and turned
 * into null.
 */
package com.lorvinex.smartexp.prefs

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import timber.log.Timber

object SecurePreferences {
    private const val KEYSTORE_TYPE = "BKS"
    private const val CIPHER = "AES/CBC/PKCS5Padding"
    private const val KEY_ALIAS = "lipplipipeal"
    private const val KEYSTORE_PPWRD= "KEYSTORE_PASSWORD_PLACEHOLDER"
    private val pass = KeyStore.PasswordProtection(KEYSTORE_PPWRD.toCharArray())

    private fun generateKey(): SecretKey {
        val keyGenerator = KeyGenerator.getInstance("AES")
        keyGenerator.init(256, SecureRandom())
        return keyGenerator.generateKey()
    }

    /**
     * Loading with a null stream gives an empty keystore that lives only in memory, so each call
     * makes a fresh key. Text encrypted with one returned KeyStore can only be decrypted with that
     * same instance. Returns null if the BKS type or the entry setup fails.
     */
    fun createKeystore(): KeyStore? {
        try  {
            val keyStore = KeyStore.getInstance(KEYSTORE_TYPE)
            keyStore.load(null, null)
            keyStore.setEntry(KEY_ALIAS, KeyStore.SecretKeyEntry(generateKey()), pass)
            return  keyStore
        } catch (e : Exception) {
            Timber.e(e)
        }
        return null
    }

    @JvmStatic
    fun encryptUTF8ToBase64(plain: String?, keyStore: KeyStore?): String? {
        // Empty text as well as null yields null, so an empty string never round-trips.
        if (plain.isNullOrEmpty() || keyStore == null)
            return null

        val retriveSecretKey = try {
            keyStore.getEntry(KEY_ALIAS, pass) as? KeyStore.SecretKeyEntry
        } catch (e: Exception) {
            Timber.e(e)
            null
        }

        return Base64.encodeToString(encrypt(plain.toByteArray(StandardCharsets.UTF_8), retriveSecretKey?.secretKey), Base64.DEFAULT)
    }

    private fun encrypt(input: ByteArray?, key: SecretKey?): ByteArray? {
        if(input ==  null || key == null)
            return null

        return try {
            val cipher = Cipher.getInstance(CIPHER)
            val blockSize = cipher.blockSize
            // A fresh IV per call makes equal plaintexts encrypt to different outputs, and its
            // length matches the cipher block size, which is 16 bytes for AES.
            val ivBytes = SecureRandom.getInstance("SHA1PRNG").run {
                val iv = ByteArray(blockSize)
                nextBytes(iv)
                iv
            }
            val ivSpec = IvParameterSpec(ivBytes)
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec)
            // PKCS5 padding rounds up to the next full block: a 5-byte input gives 16 bytes of
            // ciphertext, so the combined output is 32 bytes.
            val encryptedPayload = cipher.doFinal(input)
            // Output is the IV followed by the ciphertext
            ByteArray(ivBytes.size + encryptedPayload.size).also {
                ivBytes.copyInto(it)
                encryptedPayload.copyInto(it, ivBytes.size)
            }
        } catch (e: Exception) {
            Timber.e(e)
            null
        }
    }

    @JvmStatic
    fun decryptUTF8FromBase64(crypted: String?, keyStore: KeyStore?) : String? {

        if (crypted == null || keyStore == null)
            return null

        val retriveSecretKey = try {
            keyStore.getEntry(KEY_ALIAS, pass) as? KeyStore.SecretKeyEntry
        } catch (e: Exception) {
            Timber.e(e)
            null
        }

        // Base64.decode runs outside any try, so malformed Base64 throws to the caller instead of
        // returning null.
        return decrypt(Base64.decode(crypted, Base64.DEFAULT), retriveSecretKey?.secretKey)?.let {
            String(it, StandardCharsets.UTF_8)
        }
    }

    private fun decrypt(ivAndEncryptedMessage: ByteArray?, key: SecretKey?): ByteArray? {
        if(ivAndEncryptedMessage ==  null || key == null)
            return null

        return try {
            val cipher = Cipher.getInstance(CIPHER)
            val blockSize = cipher.blockSize

            // Input shorter than one block makes copyInto throw, and the catch turns that into
            // null; this includes an empty string.
            val iv = ByteArray(blockSize).also {
                ivAndEncryptedMessage.copyInto(it, startIndex = 0, endIndex = blockSize)
            }
            val ivSpec = IvParameterSpec(iv)

            val encryptedSize  = ivAndEncryptedMessage.size - blockSize
            val ciphertextBytes = ByteArray(encryptedSize).also {
                ivAndEncryptedMessage.copyInto(it, startIndex = blockSize)
            }

            // A wrong key or altered data normally fails the padding check in doFinal, which
            // likewise ends in null.
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec)
            cipher.doFinal(ciphertextBytes)
        } catch (e: Exception) {
            Timber.e(e)
            null
        }
    }
}
