/*
 * encrypt and decrypt are inverses for the same seed: encrypt emits lower-case hex of the 16-byte
 * IV followed by the CBC cipher text, and decrypt splits that layout back apart. Both derive the
 * key through getKey and convert through toHex and fromHex. A 2-byte clear text pads to one
 * 16-byte block, giving 32 bytes, or 64 hex characters.
 */
package net.rd.android.membercentric.util;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of short texts kept in the preferences. The AES key is the SHA-256 hash of
 * the seed; each text gets a random IV, stored in front of the cipher text, and the result is hex.
 */
public class SimpleCrypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private SimpleCrypto() {}

    public static String encrypt(String seed, String clearText) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(seed), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(clearText.getBytes("UTF-8"));

        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return toHex(result);
    }

    public static String decrypt(String seed, String encrypted) throws Exception {
        byte[] data = fromHex(encrypted);
        // The data must hold the IV plus at least one cipher block; 16 bytes or fewer cannot.
        if (data.length <= IV_LENGTH) {
            throw new IllegalArgumentException("Encrypted text is too short");
        }

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(seed), new IvParameterSpec(data, 0, IV_LENGTH));
        // A wrong seed or altered text usually fails the padding check here and throws.
        byte[] clear = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(clear, "UTF-8");
    }

    private static SecretKeySpec getKey(String seed) throws Exception {
        // Any seed length yields a 32-byte digest, so the key is always AES-256.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
        return new SecretKeySpec(key, "AES");
    }

    private static String toHex(byte[] bytes) {
        char[] digits = "0123456789abcdef".toCharArray();
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift drops sign extension: byte -1 (0xff) gives "ff".
            out[2 * i] = digits[(bytes[i] >> 4) & 0x0f];
            out[2 * i + 1] = digits[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    private static byte[] fromHex(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Encrypted text is not hex");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit accepts upper and lower case and gives -1 for anything else.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Encrypted text is not hex");
            }
            // For "a5", hi is 10 and lo is 5, giving 0xa5.
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }
}
