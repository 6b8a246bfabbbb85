package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Stand-in for the device keystore: the JCA provider "AndroidKeyStore" with only what the app
 * calls. KeyStore load(null) and getEntry(alias) give the SecretKeyEntry kept under that alias;
 * the AES KeyGenerator, initialised with a KeyGenParameterSpec, makes a key and keeps it under
 * the spec's keystore alias. Keys live in memory for the life of the JVM, as on a device they
 * outlive the app's process. Encryption itself is the platform's AES-GCM, as the app asks for it.
 */
final class DeviceKeyStoreStandIn extends Provider {
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    DeviceKeyStoreStandIn() {
        super("AndroidKeyStore", "1", "Stand-in for the device keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
    }

    /** The AES key generator: keeps each generated key under its spec's alias. */
    static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            this.spec = (KeyGenParameterSpec) params;
            this.random = random;
        }

        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator aes = KeyGenerator.getInstance("AES");
                // Android's AES default when the spec names no size.
                aes.init(spec.getKeySize() > 0 ? spec.getKeySize() : 128, random);
                SecretKey key = aes.generateKey();
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }

        @Override protected void engineInit(SecureRandom random) { throw unused(); }
        @Override protected void engineInit(int size, SecureRandom random) { throw unused(); }
    }

    /** The key store: nothing to load; an entry is the kept key of its alias. */
    static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}

        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        @Override public Key engineGetKey(String alias, char[] password) { throw unused(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { throw unused(); }
        @Override public Certificate engineGetCertificate(String alias) { throw unused(); }
        @Override public Date engineGetCreationDate(String alias) { throw unused(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw unused(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw unused(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw unused(); }
        @Override public void engineDeleteEntry(String alias) { throw unused(); }
        @Override public Enumeration<String> engineAliases() { throw unused(); }
        @Override public boolean engineContainsAlias(String alias) { throw unused(); }
        @Override public int engineSize() { throw unused(); }
        @Override public boolean engineIsKeyEntry(String alias) { throw unused(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw unused(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw unused(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw unused(); }
    }

    private static UnsupportedOperationException unused() {
        return new UnsupportedOperationException("not used by the app; not in the stand-in");
    }
}
