/*
 * Encrypts and decrypts account passwords with AES/CBC/PKCS5Padding under one key held by a shared
 * instance. encrypt puts a fresh random 16-byte IV in front of the cipher text and Base64-encodes
 * the whole. decrypt splits that IV back off before decrypting.
 */
package app.net;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored account passwords: AES/CBC with a random IV kept in front of the cipher
 * text, Base64 encoded.
 */
public class PasswordCipher {

    static final PasswordCipher instance = new PasswordCipher();

    final SecretKeySpec key;

    PasswordCipher() {
        // The key bytes are what AesUtil.sha256 returns for a fixed string, so every instance, and
        // every run, uses the same key.
        key = new SecretKeySpec(AesUtil.sha256("com.ellazo.account"), "AES");
    }

    public static PasswordCipher getInstance() {
        return instance;
    }

    public String encrypt(String text) {
        try {
            byte[] iv = new byte[16];
            // A new IV on each call means the same password encrypts to different text each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            // PKCS5 pads to whole 16-byte blocks: a 5-byte password gives 16 bytes, so out is 32
            // bytes and the Base64 text is 44 chars.
            byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + data.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(data, 0, out, iv.length, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any cipher failure becomes an unchecked exception, so callers never get a partial
            // result.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null when the text is not something encrypt made.
     */
    public String decrypt(String text) {
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV; input shorter than that throws here and falls into
            // the null result.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
