package ro.ixsalia.buzzey.helpers;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of values kept in local storage (AES-CBC with the app's fixed key). The
 * encoded form is Base64 of a random 16-byte IV followed by the cipher text. It only keeps stored
 * values from being readable as plain text.
 */
public abstract class DataEncryptionHelper {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_SEED = "ro.ixsalia.buzzey.DataEncryptionHelper";

    public static String encode(String value) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, createKey(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] output = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, output, 0, iv.length);
            System.arraycopy(encrypted, 0, output, iv.length, encrypted.length);
            return Base64.encodeToString(output, Base64.NO_WRAP);
        } catch (Exception exception) {
            throw new IllegalStateException("Could not encode value", exception);
        }
    }

    /**
     * Returns null when the value was not produced by encode.
     */
    public static String decode(String encodedValue) {
        try {
            byte[] input = Base64.decode(encodedValue, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, createKey(), new IvParameterSpec(input, 0, 16));
            return new String(cipher.doFinal(input, 16, input.length - 16), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            return null;
        }
    }

    private static SecretKeySpec createKey() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}
