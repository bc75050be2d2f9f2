/*
 * AES encryption and decryption keyed by a string. keyOf turns the text into a key, and encrypt
 * and decrypt pass that key to one shared routine that differs only in the cipher mode, so the
 * same text yields the same key on both ends.
 */
package crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Inner layer of the line probe: AES with a key made from a text.
 */
public final class CryptoUtil {

    public static SecretKeySpec keyOf(String text) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // Keeps the first 16 of SHA-256's 32 bytes, which gives a 128-bit AES key.
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    public static byte[] encrypt(byte[] data, SecretKeySpec key) throws GeneralSecurityException {
        return run(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decrypt(byte[] data, SecretKeySpec key) throws GeneralSecurityException {
        return run(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] run(int mode, byte[] data, SecretKeySpec key) throws GeneralSecurityException {
        // PKCS5 padding adds 1 to 16 bytes, so 20 input bytes encrypt to 32. Decrypting input
        // whose length isn't a multiple of 16 throws.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }
}
