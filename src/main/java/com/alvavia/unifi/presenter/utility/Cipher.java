package com.alvavia.unifi.presenter.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric cipher of the app: AES/CBC with a random IV, the AES key derived (SHA-256) from a key string.
 * The text it returns is Base64 of the IV followed by the cipher text.
 */
public class Cipher {

    private static final String TAG = "Cipher";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_SIZE = 16;
    private static final int ID_SIZE = 32;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** The private preferences that keep this install's id **/
    private static final String CIPHER_SHARED_PREFERENCES = "CipherSharedPreferences";
    private static final String ID = "id";

    private static final SecureRandom mSecureRandom = new SecureRandom();

    /**
     * The key string of this install: made at random on first use and kept in the app's private preferences,
     * so what was encrypted with it can be decrypted after the app restarts.
     */
    public static synchronized String getId(Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext()
                .getSharedPreferences(CIPHER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String id = sharedPreferences.getString(ID, null);
        if (id == null) {
            byte[] bytes = new byte[ID_SIZE];
            mSecureRandom.nextBytes(bytes);
            id = Base64.encodeToString(bytes, Base64.NO_WRAP);
            sharedPreferences.edit().putString(ID, id).commit();
        }
        return id;
    }

    /**
     * @return the cipher text of plainText under key, null for a null text or on failure
     */
    public static String encrypt(String plainText, String key) {
        if (plainText == null || key == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_SIZE];
            mSecureRandom.nextBytes(iv);
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(TRANSFORMATION);
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, getSecretKey(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(UTF_8));
            byte[] result = Arrays.copyOf(iv, IV_SIZE + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_SIZE, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "encrypt(), exception = " + e.getMessage());
            return null;
        }
    }

    /**
     * @return the plain text of what encrypt() returned under the same key, null when it can't be decrypted
     */
    public static String decrypt(String cipherText, String key) {
        if (cipherText == null || key == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(cipherText, Base64.NO_WRAP);
            if (bytes.length <= IV_SIZE) {
                return null;
            }
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(TRANSFORMATION);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, getSecretKey(key), new IvParameterSpec(bytes, 0, IV_SIZE));
            return new String(cipher.doFinal(bytes, IV_SIZE, bytes.length - IV_SIZE), UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "decrypt(), exception = " + e.getMessage());
            return null;
        }
    }

    private static SecretKeySpec getSecretKey(String key) throws GeneralSecurityException {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF_8)), "AES");
    }
}
