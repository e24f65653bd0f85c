/*
 * Creates an RSA key pair in the Android Keystore whose attestation certificate chain carries a
 * caller-supplied challenge, then uses that key to sign strings and to unwrap encrypted payloads.
 * Every instance generates under one fixed alias and reads the key back through a keystore handle
 * shared in the companion object, so all instances use the most recently generated key. A payload
 * arrives as three Base64 strings: an RSA-OAEP-wrapped AES key, an IV and an AES-GCM ciphertext.
 * decrypt unwraps the AES key, decrypts the ciphertext, and returns text or null on any failure.
 */
package com.ralronia.aegis.core.o

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import com.ralronia.aegis.core.t.Logger
import org.json.JSONArray
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.Certificate
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

internal class KeyAttestation(challenge: String) {
    companion object {
        private const val KEY_ALIAS = "vdo_attest_key"
        /**
         * Loaded once with a null parameter, which opens the AndroidKeyStore provider, and shared
         * by every instance.
         */
        private val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

        // Generates KeySpec for Attestation Chain
        private fun buildKeySpec(challenge: String): KeyGenParameterSpec {
            // Both SHA-1 and SHA-256 are authorized because OAEP unwrapping uses SHA-1 and signing
            // uses SHA-256; a digest missing here would make that cipher or signature init fail.
            // The challenge is embedded as its UTF-8 bytes.
            return KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN or
                        KeyProperties.PURPOSE_VERIFY or
                        KeyProperties.PURPOSE_ENCRYPT or
                        KeyProperties.PURPOSE_DECRYPT
            )
                .setKeySize(2048)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PSS)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)
                .setAttestationChallenge(challenge.toByteArray())
                .build()
        }
    }

    init {
        val keyPairGenerator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore"
        )
        try {
            // Each instance makes a new key under the alias, so its certificate chain carries this
            // instance's challenge.
            keyPairGenerator.initialize(buildKeySpec(challenge))
            keyPairGenerator.generateKeyPair()
        } catch (e: Exception) {
            Logger.error("VdoKeyAttestation", Log.getStackTraceString(e))
            // Rethrowing after logging means a failed key generation leaves no instance behind.
            throw e
        }
    }

    // Decrypt AES key
    private fun decryptAesKey(wrappedKeyB64: String): ByteArray {
        try {
            // If the alias holds no entry the cast fails, and the catch below wraps that in a
            // RuntimeException.
            val entry = keyStore.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry
            val privateKey = entry.privateKey

            val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
            // SHA-1 serves as both the main and the MGF1 digest, so the AES key must have been
            // wrapped with exactly these OAEP parameters.
            val oaepSpec = OAEPParameterSpec(
                "SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT
            )
            cipher.init(Cipher.DECRYPT_MODE, privateKey, oaepSpec)

            return cipher.doFinal(Base64.decode(wrappedKeyB64, Base64.NO_WRAP))
        } catch (e: Exception) {
            throw RuntimeException("Failed to decrypt AES key: ${e.message}", e)
        }
    }

    // Sign the provided data string
    fun sign(data: String): String {
        val privateKey = keyStore.getKey(KEY_ALIAS, null) as PrivateKey
        // PSS with SHA-256 matches the padding and digest allowed on the key; the data is signed
        // as UTF-8 bytes.
        val signature = Signature.getInstance("SHA256withRSA/PSS").apply {
            initSign(privateKey)
            update(data.toByteArray())
        }
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

    fun getCertificateChain(): String {
        // The chain begins with the generated key's own certificate, which carries the challenge;
        // each certificate is Base64-encoded in order into a JSON array of strings.
        val certChain = keyStore.getCertificateChain(KEY_ALIAS)
        val certsB64 = encodeCertificates(certChain)
        return JSONArray().apply { certsB64.forEach { put(it) } }.toString()
    }

    // Decrypt payload (public entry point)
    fun decrypt(wrappedKeyB64: String, ivB64: String, ctB64: String): String? {
        try {
            // Fails early when the alias holds no private key entry, and the catch below turns
            // that into a null result.
            val entry = keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.PrivateKeyEntry
                ?: throw IllegalStateException("Key not found for alias $KEY_ALIAS")

            val aesKeyBytes = decryptAesKey(wrappedKeyB64)
            val iv = Base64.decode(ivB64, Base64.NO_WRAP)
            val ciphertext = Base64.decode(ctB64, Base64.NO_WRAP)

            val aesKey = SecretKeySpec(aesKeyBytes, "AES")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // A 128-bit tag means the ciphertext must end with 16 tag bytes; a tampered ciphertext
            // or a wrong key fails in doFinal.
            cipher.init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(128, iv))

            // The plaintext bytes are decoded as UTF-8.
            return String(cipher.doFinal(ciphertext))
        } catch (e: Exception) {
            // Every failure, including the RuntimeException from decryptAesKey, is logged as a
            // warning and becomes null instead of being thrown.
            Logger.warning("VdoKeyAttestation", String.format("Decryption failed: %s", Log.getStackTraceString(e)))
        }
        return null
    }

    private fun encodeCertificates(certificates: Array<Certificate>): List<String> {
        return certificates.map { cert ->
            Base64.encodeToString(cert.encoded, Base64.NO_WRAP)
        }
    }
}
