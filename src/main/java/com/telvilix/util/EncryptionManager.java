/*
 * Encrypts and decrypts short strings with AES-GCM under one 256-bit key, generated on first use
 * and stored Base64-encoded in the "keys" preferences file. getKey loads or creates that key once
 * and caches it in sKey; encrypt and decrypt both go through it. A ciphertext is the 12-byte
 * random IV followed by the GCM output, Base64-encoded without line breaks.
 */
package com.telvilix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.telvilix.App;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts PINs and credentials kept on the device (AES-GCM with a key made on first use).
 * Returns null for null input or when the text cannot be processed.
 */
public final class EncryptionManager {

    private static final String KEY = "encryption_key";
    private static final int IV_LENGTH = 12;
    private static SecretKey sKey;

    private EncryptionManager() {
    }

    /**
     * Synchronized so that two first calls cannot each generate and store a different key.
     */
    private static synchronized SecretKey getKey() throws Exception {
        if (sKey == null) {
            final SharedPreferences prefs = App.getInstance().getSharedPreferences("keys", Context.MODE_PRIVATE);
            final String stored = prefs.getString(KEY, null);
            if (stored != null) {
                // A stored key is reused, so text encrypted in an earlier run can still be
                // decrypted.
                sKey = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
            } else {
                final KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                sKey = generator.generateKey();
                prefs.edit().putString(KEY, Base64.encodeToString(sKey.getEncoded(), Base64.NO_WRAP)).apply();
            }
        }
        return sKey;
    }

    public static String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            final byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on every call, since GCM must not reuse an IV under the same key.
            new SecureRandom().nextBytes(iv);
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
            final byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // For a 4-byte input the GCM output is 4 bytes plus a 16-byte tag, so out is 32 bytes
            // and the Base64 result is 44 characters.
            final byte[] out = new byte[IV_LENGTH + data.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(data, 0, out, IV_LENGTH, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            final byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read from the first 12 bytes. A string that was altered, was made under
            // another key or decodes to fewer than 12 bytes makes init or doFinal throw, and null
            // is returned.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
