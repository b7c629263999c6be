package com.melrolia.safebox.lock.pwdchecker;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES text encryption for the stored passwords. The key comes from the seed alone (SHA-256), so
 * every process and every run reads what another wrote; the random IV goes in front of the output.
 */
public class SimpleCrypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String encrypt(String seed, String cleartext) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        byte[] enc = cipher(Cipher.ENCRYPT_MODE, seed, iv).doFinal(cleartext.getBytes("UTF-8"));
        byte[] out = new byte[iv.length + enc.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(enc, 0, out, iv.length, enc.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String seed, String encrypted) throws Exception {
        byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
        Cipher c = cipher(Cipher.DECRYPT_MODE, seed, java.util.Arrays.copyOf(in, 16));
        return new String(c.doFinal(in, 16, in.length - 16), "UTF-8");
    }

    private static Cipher cipher(int mode, String seed, byte[] iv) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
        Cipher c = Cipher.getInstance(TRANSFORMATION);
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c;
    }
}
