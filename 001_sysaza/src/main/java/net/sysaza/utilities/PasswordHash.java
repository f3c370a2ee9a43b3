/*
 * Produces a salted PBKDF2-HMAC-SHA256 hash for storing a password. Each call draws a fresh
 * 16-byte salt from one shared SecureRandom, derives a 256-bit key and joins the salt and hash
 * with $.
 */
package net.sysaza.utilities;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted password hashes: "salt$hash", both Base64, the hash PBKDF2 with HMAC-SHA256.
 */
public class PasswordHash {

    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordHash() {
    }

    public static String getSaltedHash(String password) {
        // A new salt per call makes the same password hash differently each time.
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        try {
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS)).getEncoded();
            // The 16-byte salt encodes to 24 Base64 characters and the 32-byte hash to 44.
            return Base64.getEncoder().encodeToString(salt) + "$" + Base64.getEncoder().encodeToString(hash);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("PBKDF2WithHmacSHA256 is not available", ex);
        }
    }
}
