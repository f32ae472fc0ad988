package com.dranonia.carfaxforpolice.utils;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.dranonia.carfaxforpolice.ecrash_base.util.LogUtil;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

/**
 * Wraps the "AndroidKeyStore" provider. It keeps RSA key pairs under an alias, each with a
 * self-signed certificate. Data is encrypted with the certificate's public key and decrypted with
 * the private key. Failures are logged and returned as false or null rather than thrown.
 */
@SuppressWarnings("unused")
public class AndroidKeyStoreWrapper {
    private static final String TAG = AndroidKeyStoreWrapper.class.getSimpleName();

    private static final String CIPHER_TYPE = "RSA/ECB/PKCS1Padding";
    private static final Integer KEY_SIZE = 4096;

    private Context context;
    /**
     * This field is static, so every constructor call replaces the store that all wrappers share.
     */
    private static KeyStore keyStore;

    public AndroidKeyStoreWrapper(Context context) {
        try {
            this.context = context;

            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android store takes no input stream, but load must still run before any other
            // KeyStore call. If it fails, the error is only logged and the object is still built.
            keyStore.load(null);
        } catch (Exception e) {
            logError("Failed to initialize KeyStore.", e);
        }
    }

    /**
     * Creates a new rsa keyset with the provided alias and creates a new self signed certificate.
     *
     * @return true if a new rsa keyset was created successfully and false if not.
     */
    @SuppressWarnings({"WeakerAccess", "SpellCheckingInspection", "BooleanMethodIsAlwaysInverted"})
    public boolean createKeys(String alias){
        GregorianCalendar startDate = new GregorianCalendar();
        Calendar endDate = new GregorianCalendar();
        // The certificate runs from now until the same moment one year later. After that,
        // isValidCertificate returns false.
        endDate.add(Calendar.YEAR, 1);

        return createOrUpdateKeys(alias, startDate, endDate);
    }

    /**
     * Creates a new rsa keyset with the provided alias and creates a new self signed certificate
     * with the provided start and end date.
     *
     * @param alias Alias of the keyset.
     * @param start Start date of the key set.
     * @param end End date of the keyset.
     *
     * @return true if a new rsa keyset was created successfully and false if not.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean createOrUpdateKeys(String alias, Calendar start, Calendar end) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            // new BigInteger(64, rnd) is never negative and lies in 0 to 2^64 − 1, which gives a
            // positive serial for the certificate.
            BigInteger serialNumber = new BigInteger(64, new Random(new Date().getTime()));

            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this.context)
                    .setAlias(alias)
                    .setSubject(new X500Principal("CN=" + alias))
                    .setSerialNumber(serialNumber)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .setKeySize(KEY_SIZE)
                    .build();

            generator.initialize(spec);
            // The returned pair is not needed, because generation stores it in the key store under
            // the alias.
            generator.generateKeyPair();
        } catch (Exception e) {
            logError("Failed to create or update keys.", e);
            return false;
        }

        return true;
    }

    /**
     * Returns if the certificate for the provided alias is still valid.
     *
     * @param alias Alias of the keyset.
     *
     * @return true if the certificate is valid and false if not.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isValidCertificate(String alias) {
        try {
            ((X509Certificate) keyStore.getCertificate(alias)).checkValidity();
            return true;
        } catch (Exception ignored) { }

        return false;
    }

    /**
     * Encrypts the provided data using the certificate with the provided alias. If there is not a
     * matching certificate for the provided alias this method will return null.
     *
     * @param alias Alias of the certificate.
     * @param data Data to encrypt.
     *
     * @return if successful encrypted data, null if not.
     */
    @SuppressWarnings({"WeakerAccess", "SameParameterValue"})
    public String encrypt(String alias, String data) {
        // Null input returns null without touching the key store, the same result as a failure.
        if (data == null)
            return null;

        try {
            Certificate certificate = keyStore.getCertificate(alias);

            if (certificate == null)
                throw new InvalidKeyException("No certificate found.");

            PublicKey key = certificate.getPublicKey();
            if (key == null) {
                throw new InvalidKeyException("No public key found.");
            }

            // With a 4096-bit key and PKCS#1 padding, one doFinal takes at most 512 − 11 = 501
            // bytes. Longer UTF-8 input throws, and this method then returns null.
            Cipher cipher = Cipher.getInstance(CIPHER_TYPE);
            cipher.init(Cipher.ENCRYPT_MODE, key);

            byte[] result = cipher.doFinal(data.getBytes("UTF-8"));
            // decrypt decodes with the same Base64 flag, so this output round-trips.
            return Base64.encodeToString(result, Base64.DEFAULT);
        } catch (Exception e) {
            logError("Failed to encrypt data.", e);

            return null;
        }
    }

    /**
     * Decrypts the provided data using the private key with the provided alias. If there is no
     * private key matching the provided alias this method will return null.
     *
     * @param alias Alias of the key.
     * @param data Data to decrypt.
     *
     * @return if successful decrypted data, null if not.
     */
    public String decrypt(String alias, String data) {
        if (data == null)
            return null;

        try {
            // Entries here have no password. A missing alias, or a key that is not a private key,
            // ends in the null return.
            Key key = keyStore.getKey(alias, null);
            if (!(key instanceof PrivateKey)) {
                throw new InvalidKeyException("No private key found.");
            }

            Cipher cipher = Cipher.getInstance(CIPHER_TYPE);
            cipher.init(Cipher.DECRYPT_MODE, key);

            byte[] result = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
            return new String(result, "UTF-8");
        } catch (Exception e) {
            logError("Failed to decrypt data.", e);

            return null;
        }
    }

    /**
     * Returns a KeyStore.Entry from the provided alias. If there is not a matching entry this
     * method will return null.
     *
     * @param alias Alias of the entry
     *
     * @return The matching entry represented by the KeyStore.Entry object, null if not.
     */
    public KeyStore.Entry getKeyStoreItem(String alias) {
        try {
            // An unknown alias or any exception results in null.
            return keyStore.getEntry(alias, null);
        } catch (Exception ignored) { }

        return null;
    }

    /**
     * Removes a KeyStore.Entry
     *
     * @param alias Alias of the entry
     */
    public void removeKeyStoreItem(String alias) {
        try {
            keyStore.deleteEntry(alias);
        } catch (KeyStoreException e) {
            logError("Failed to remove key store item.", e);
        }
    }

    /**
     * Logs an error message and an exception with the logging utility.
     *
     * @param message Message of the error.
     * @param exception Exception.
     */
    private static void logError(String message, Throwable exception) {
        // A failure inside logging is swallowed, so an error path never throws a second error.
        try {
            LogUtil.LOGE(TAG, message, exception);
        } catch (Exception ignored) { }
    }
}
