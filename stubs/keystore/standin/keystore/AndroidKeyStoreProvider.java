// Stand-in for the device's AndroidKeyStore provider, which only a device has (see the class comment).
package standin.keystore;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the device's "AndroidKeyStore" security provider, which only a device has: RSA key
 * pairs made in software from a KeyGenParameterSpec, each with a self-signed certificate that
 * carries the attestation challenge (extension 1.3.6.1.4.1.11129.2.1.17, an OCTET STRING), kept
 * under the spec's alias. The platform installs the real one before app code runs; here the test,
 * the example or whatever plays the device calls install().
 */
public final class AndroidKeyStoreProvider extends Provider {

    public static final String ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17";

    private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = Collections.synchronizedMap(new HashMap<>());

    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Software stand-in for the device's AndroidKeyStore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null));
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null));
    }

    /** Installs the provider, with an empty store, in place of any earlier one, as a new device has it. */
    public static synchronized void install() {
        // Unlike a device, whose keys persist across app runs, every install drops all entries
        // made so far.
        ENTRIES.clear();
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize = 2048;
        private byte[] challenge = new byte[0];

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("takes a KeyGenParameterSpec");
        }

        /** Reads the KeyGenParameterSpec through its getters, whichever class loader made it. */
        @Override
        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
            try {
                Class<?> type = spec.getClass();
                alias = (String) type.getMethod("getKeystoreAlias").invoke(spec);
                keySize = (int) type.getMethod("getKeySize").invoke(spec);
                Object given = type.getMethod("getAttestationChallenge").invoke(spec);
                if (given != null) challenge = (byte[]) given;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("not a KeyGenParameterSpec: " + spec, e);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator software = KeyPairGenerator.getInstance("RSA");
                software.initialize(keySize);
                KeyPair pair = software.generateKeyPair();
                X500Name subject = new X500Name("CN=" + alias);
                long now = System.currentTimeMillis();
                // A device writes the attestation extension only when a challenge is given, and
                // then as a key description structure holding the challenge; here it is always
                // written, as a bare octet string, which is empty when no challenge came.
                Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now), new Date(now - 60_000),
                                new Date(now + 365L * 24 * 3600 * 1000), subject, pair.getPublic())
                                .addExtension(new ASN1ObjectIdentifier(ATTESTATION_OID), false, new DEROctetString(challenge))
                                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                // The chain is one self-signed certificate, where a device returns a chain up to
                // an attestation root.
                ENTRIES.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{certificate}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException("key generation failed", e);
            }
        }
    }

    /** Answers only the lookups a key user makes; every change goes through Generator. */
    public static final class Store extends KeyStoreSpi {

        @Override
        public void engineLoad(java.io.InputStream stream, char[] password) {
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getPrivateKey();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.getCertificateChain();
        }

        /**
         * This method and all those below throw UnsupportedOperationException, whereas the
         * device's store supports them, such as deleting, listing and counting entries.
         */
        @Override
        public Certificate engineGetCertificate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Enumeration<String> engineAliases() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(java.io.OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
