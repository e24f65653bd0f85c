/*
 * Tests KeyAttestation under Robolectric with AndroidKeyStoreProvider installed. leaf() takes the
 * first certificate from the chain, which comes as a JSON array of base64 DER strings, and
 * challenge() reads the challenge bytes from that certificate's attestation extension. The other
 * tests check KeyAttestation's PSS signatures and its opening of an AES-GCM ciphertext against the
 * leaf's RSA public key.
 */
package com.ralronia.aegis.core.o;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.asn1.ASN1OctetString;
import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class KeyAttestationTest {

    /**
     * Given to the constructor, this challenge is expected back as its UTF-8 bytes inside the
     * leaf's extension.
     */
    private static final String CHALLENGE = "otp-challenge-7";

    @BeforeClass
    public static void installKeyStore() {
        // Runs once, before any test in the class builds a KeyAttestation.
        AndroidKeyStoreProvider.install();
    }

    /** The first certificate of the chain KeyAttestation gives. */
    static X509Certificate leaf(KeyAttestation attestation) throws Exception {
        JSONArray chain = new JSONArray(attestation.getCertificateChain());
        // Index 0 of the array is the leaf certificate, the one that holds the attested key.
        byte[] der = Base64.getDecoder().decode(chain.getString(0));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private static byte[] challenge(X509Certificate leaf) {
        byte[] extension = leaf.getExtensionValue(AndroidKeyStoreProvider.ATTESTATION_OID);
        // getExtensionValue always wraps the extension value in a DER OCTET STRING, so the outer
        // getInstance removes that wrapper. The inner one reads the value, which these
        // certificates carry as an OCTET STRING holding the challenge bytes directly.
        return ASN1OctetString.getInstance(ASN1OctetString.getInstance(extension).getOctets()).getOctets();
    }

    @Test
    public void certificateChainHoldsTheKeyAndEachInstancesChallenge() throws Exception {
        X509Certificate leaf = leaf(new KeyAttestation(CHALLENGE));

        assertArrayEquals(CHALLENGE.getBytes(StandardCharsets.UTF_8), challenge(leaf));
        assertEquals("RSA", leaf.getPublicKey().getAlgorithm());
        // A second instance with a different challenge must give a certificate carrying that
        // challenge, so the challenge belongs to each instance and is not fixed.
        assertArrayEquals("otp-challenge-8".getBytes(StandardCharsets.UTF_8), challenge(leaf(new KeyAttestation("otp-challenge-8"))));
    }

    @Test
    public void signatureVerifiesWithTheCertificateKey() throws Exception {
        KeyAttestation attestation = new KeyAttestation(CHALLENGE);
        String signed = attestation.sign("otp-1");

        // 344 base64 characters encode 256 bytes, because ceil(256 / 3) = 86 groups of 4
        // characters. That is the length of a 2048-bit RSA signature.
        assertEquals(344, signed.length());
        Signature verifier = Signature.getInstance("SHA256withRSA/PSS");
        verifier.initVerify(leaf(attestation).getPublicKey());
        verifier.update("otp-1".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getDecoder().decode(signed)));
    }

    @Test
    public void decryptOpensWhatIsSealedToTheKeyAndRefusesTampering() throws Exception {
        KeyAttestation attestation = new KeyAttestation(CHALLENGE);
        KeyGenerator aes = KeyGenerator.getInstance("AES");
        aes.init(256);
        SecretKey key = aes.generateKey();
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        // GCM with a 128-bit tag and a 12-byte IV. doFinal appends the tag to the ciphertext, and
        // decrypt must check it.
        gcm.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] ciphertext = gcm.doFinal("licence-key-material".getBytes(StandardCharsets.UTF_8));
        // The AES key is wrapped with RSA-OAEP, where both the digest and MGF1 use SHA-1. decrypt
        // receives the wrapped key, the IV and the ciphertext, each as base64 and in that order.
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, leaf(attestation).getPublicKey(),
                new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        Base64.Encoder b64 = Base64.getEncoder();
        String wrapped = b64.encodeToString(rsa.doFinal(key.getEncoded()));

        assertEquals("licence-key-material",
                attestation.decrypt(wrapped, b64.encodeToString(iv), b64.encodeToString(ciphertext)));
        // Flipping one bit of the first byte breaks the GCM tag check. decrypt is expected to
        // return null rather than throw.
        ciphertext[0] ^= 1;
        assertNull(attestation.decrypt(wrapped, b64.encodeToString(iv), b64.encodeToString(ciphertext)));
    }
}
