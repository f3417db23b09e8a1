/*
 * Builds a 12-character password from a 68-character alphabet using SecureRandom. CHARS leaves out
 * l, o, I, O, 0 and 1, and no character class is guaranteed to appear.
 */
package com.telvilix.util;

import java.security.SecureRandom;

/**
 * Suggests a random password that passes the user forms' checks: 12 characters, none of " < > ^.
 */
public final class PasswordGenerator {

    private static final String CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789!#$%&*+-=?@_";
    private static final SecureRandom sRandom = new SecureRandom();

    public static String generate() {
        final StringBuilder password = new StringBuilder();
        while (password.length() < 12) {
            password.append(CHARS.charAt(sRandom.nextInt(CHARS.length())));
        }
        return password.toString();
    }
}
