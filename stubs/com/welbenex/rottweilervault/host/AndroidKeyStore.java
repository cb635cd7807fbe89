/*
 * install registers a provider whose generator and store share one static map from alias to key.
 */
package com.welbenex.rottweilervault.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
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

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the device's Android Keystore, which Robolectric does not have: a JCA provider
 * named "AndroidKeyStore" with a KeyStore and an AES KeyGenerator that takes a
 * KeyGenParameterSpec. Its keys are real AES keys, kept in memory for the life of the process.
 */
public final class AndroidKeyStore extends Provider {
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Installs the provider as a device has it. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStore());
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom secureRandom) {
            throw new IllegalStateException("A KeyGenParameterSpec is required.");
        }

        @Override protected void engineInit(AlgorithmParameterSpec specification, SecureRandom secureRandom) {
            alias = ((KeyGenParameterSpec) specification).getKeystoreAlias();
            if (secureRandom != null) random = secureRandom;
        }

        @Override protected void engineInit(int size, SecureRandom secureRandom) {
            engineInit(secureRandom);
        }

        /**
         * Always makes a 256-bit key and ignores the spec's size, purposes and other settings. The
         * Android Keystore honours those settings and does not hand out the raw key bytes.
         */
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
