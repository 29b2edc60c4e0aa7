/*
 * Stand-in for the device keystore: Android's "AndroidKeyStore" JCA provider,
 * which Robolectric lacks. It has only what CbtVault calls: a KeyStore that
 * loads with no parameter and gives keys by alias, and an AES KeyGenerator
 * initialised with a KeyGenParameterSpec whose keystore alias names the key.
 * Keys are kept for the life of the process; the Cipher stays the JDK's.
 * The host registers it, as Android registers its own when a process starts.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in device keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
    }

    static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
                // A KeyGenParameterSpec without a key size gives -1 here and generation fails.
                // Android's keystore would use 128 bits for AES instead.
                aes.init(spec.getKeySize());
                // Only the spec's alias and key size are used, so its purposes, block modes and
                // authentication rules are not enforced. The key is an ordinary JDK key whose
                // getEncoded gives its bytes, unlike Android keystore keys, which expose no key
                // material.
                SecretKey key = aes.generateKey();
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (NoSuchAlgorithmException | java.security.NoSuchProviderException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}

        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }

        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }

        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }

        @Override public int engineSize() { return KEYS.size(); }

        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }

        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }

        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }

        @Override public Certificate engineGetCertificate(String alias) { return null; }

        @Override public Date engineGetCreationDate(String alias) { return null; }

        @Override public boolean engineIsCertificateEntry(String alias) { return false; }

        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are generated in the keystore");
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are generated in the keystore");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("no certificates");
        }

        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("kept in the keystore");
        }
    }
}
