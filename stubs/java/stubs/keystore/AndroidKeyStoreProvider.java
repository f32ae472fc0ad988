// Stand-in for the device's Android key store (JCA provider "AndroidKeyStore"), which Robolectric
// lacks: in-memory RSA key pairs, each with a self-signed certificate of the validity given by the
// android.security.KeyPairGeneratorSpec passed to KeyPairGenerator.initialize.
package stubs.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.security.auth.x500.X500Principal;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";
    private static final long serialVersionUID = 1L;

    /** The device's store: one per process, like the real one. */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    private record Entry(PrivateKey key, Certificate certificate, Date created) {}

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the Android key store");
        putService(new Service(this, "KeyStore", NAME, StoreSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new StoreSpi();
            }
        });
        // Only RSA key pairs are offered here, while the device provider also registers EC key
        // pair generation and AES and HMAC key generators.
        putService(new Service(this, "KeyPairGenerator", "RSA", GeneratorSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new GeneratorSpi();
            }
        });
    }

    /** Registers the provider once per JVM; later calls do nothing. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    static final class StoreSpi extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new IllegalArgumentException("The Android key store loads from no stream");
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The Android key store cannot be written to a stream");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.key();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null || entry.key() == null ? null : new Certificate[]{entry.certificate()};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.certificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.created();
        }

        /** Entries need no password here, as on the device. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Entry entry = ENTRIES.get(alias);
            if (entry == null) {
                return null;
            }
            return entry.key() == null ? new KeyStore.TrustedCertificateEntry(entry.certificate())
                    : new KeyStore.PrivateKeyEntry(entry.key(), new Certificate[]{entry.certificate()});
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            // Secret keys are refused here, whereas the device store also keeps imported secret
            // keys under an alias.
            if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) {
                throw new KeyStoreException("Only private keys with a certificate chain are kept");
            }
            ENTRIES.put(alias, new Entry((PrivateKey) key, chain[0], new Date()));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificate) {
            ENTRIES.put(alias, new Entry(null, certificate, new Date()));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry != null && entry.key() != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry != null && entry.key() == null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            return ENTRIES.entrySet().stream().filter(e -> e.getValue().certificate().equals(certificate))
                    .map(Map.Entry::getKey).findFirst().orElse(null);
        }
    }

    /**
     * Takes an android.security.KeyPairGeneratorSpec, read by reflection since under Robolectric it
     * comes from another class loader, and stores the generated pair under the spec's alias.
     */
    static final class GeneratorSpi extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize;
        private X500Principal subject;
        private BigInteger serial;
        private Date start;
        private Date end;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("The Android key store needs a KeyPairGeneratorSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            try {
                // Only a KeyPairGeneratorSpec fits these getters: an
                // android.security.keystore.KeyGenParameterSpec names them getCertificateSubject,
                // getCertificateSerialNumber and so on, so it fails here with
                // InvalidAlgorithmParameterException, although the device accepts it.
                alias = (String) read(spec, "getKeystoreAlias");
                keySize = (Integer) read(spec, "getKeySize");
                subject = (X500Principal) read(spec, "getSubjectDN");
                serial = (BigInteger) read(spec, "getSerialNumber");
                start = (Date) read(spec, "getStartDate");
                end = (Date) read(spec, "getEndDate");
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new InvalidAlgorithmParameterException("Not a KeyPairGeneratorSpec: " + spec, e);
            }
            if (alias == null || subject == null || serial == null || start == null || end == null) {
                throw new InvalidAlgorithmParameterException("The spec lacks alias, subject, serial number or dates");
            }
        }

        private static Object read(Object spec, String getter) throws ReflectiveOperationException {
            return spec.getClass().getMethod(getter).invoke(spec);
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("initialize(KeyPairGeneratorSpec) was not called");
            }
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(keySize > 0 ? keySize : 2048);
                // The pair comes from the JDK's SunRsaSign, so its private key can be encoded and
                // used outside the store; on the device the private key stays inside the key store
                // and its getEncoded returns null.
                KeyPair pair = rsa.generateKeyPair();
                Certificate certificate = SelfSignedCertificate.create(pair, subject, serial, start, end, null);
                // The entry lives only in this JVM's map and is gone when the process ends, while
                // the device store keeps keys across restarts.
                ENTRIES.put(alias, new Entry(pair.getPrivate(), certificate, new Date()));
                return pair;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException("Key generation failed", e);
            }
        }
    }
}
