/*
 * Derives a 256-bit AES key from the pass phrase with PBKDF2 over 10000 rounds, then encrypts the
 * UTF-8 text in CBC mode with PKCS5 padding; salt and IV both come from the pass phrase alone.
 */
package org.drareria.tpv.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Deterministic AES encryption under a key derived from a pass phrase: the same text and pass
 * phrase always give the same bytes.
 */
public class AltEncrypter {

    public static byte[] encrypt(String text, String passPhrase) throws IOException {
        try {
            // The salt is the SHA-256 hash of the pass phrase, so nothing besides the phrase is
            // needed to rebuild the key.
            byte[] salt = MessageDigest.getInstance("SHA-256").digest(passPhrase.getBytes(StandardCharsets.UTF_8));
            PBEKeySpec spec = new PBEKeySpec(passPhrase.toCharArray(), salt, 10000, 256);
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is the first 16 of the 32 salt bytes, because AES in CBC mode takes a 16-byte
            // IV.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(salt, 0, 16));
            return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException ex) {
            // Any cryptographic failure, such as a missing algorithm, reaches callers as an
            // IOException with its cause kept.
            throw new IOException("Encryption failed", ex);
        }
    }
}
