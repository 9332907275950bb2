package com.wellerix.navopt.compiler.sqlAnonymizer;

import com.wellerix.navopt.compiler.constants.Constants;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts table and column names with an AES key derived from the password. The same name always
 * gives the same text for one key, and that text is BEGIN_CHAR, the ciphertext in the letters 'a'
 * to 'p', then END_CHAR. Each name is encrypted behind a run of zero bytes, so decrypting with a
 * wrong password or key file throws instead of giving another name.
 */
public class Encryptor {

    private static final int ITERATIONS = 65536;
    private static final int MARKER_LENGTH = 4;
    private static final int LENGTH = EncryptionKeyBlob.PART_LENGTH;

    private final EncryptionKeyBlob keyBlob;
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    /** A new salt and initialization vector for this run. */
    public Encryptor(char[] password) throws GeneralSecurityException {
        this(EncryptionKeyBlob.createFromByteArray(randomBytes()), password);
    }

    private static byte[] randomBytes() {
        byte[] bytes = new byte[EncryptionKeyBlob.LENGTH];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    public Encryptor(EncryptionKeyBlob keyBlob, char[] password) throws GeneralSecurityException {
        this.keyBlob = keyBlob;
        PBEKeySpec spec = new PBEKeySpec(password, Arrays.copyOf(keyBlob.keyBlob, LENGTH), ITERATIONS, 8 * LENGTH);
        key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
        iv = new IvParameterSpec(keyBlob.keyBlob, LENGTH, LENGTH);
    }

    public EncryptionKeyBlob getKeyBlob() {
        return keyBlob;
    }

    public String encrypt(String name) {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] plain = new byte[MARKER_LENGTH + bytes.length];
        System.arraycopy(bytes, 0, plain, MARKER_LENGTH, bytes.length);
        byte[] encrypted;
        try {
            encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(plain);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt " + name, e);
        }
        StringBuilder text = new StringBuilder().append(Constants.BEGIN_CHAR);
        for (byte b : encrypted) {
            text.append((char) ('a' + ((b >> 4) & 15))).append((char) ('a' + (b & 15)));
        }
        return text.append(Constants.END_CHAR).toString();
    }

    public char[] decrypt(String encrypted) throws GeneralSecurityException {
        byte[] bytes = new byte[encrypted.length() / 2 - 1];
        for (int i = 0; i < bytes.length; i++) {
            int high = encrypted.charAt(2 * i + 1) - 'a';
            int low = encrypted.charAt(2 * i + 2) - 'a';
            if ((high | low) < 0 || (high | low) > 15) {
                throw new GeneralSecurityException("Not an encrypted name: " + encrypted);
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(bytes);
        if (plain.length < MARKER_LENGTH || !Arrays.equals(plain, 0, MARKER_LENGTH, new byte[MARKER_LENGTH], 0, MARKER_LENGTH)) {
            throw new GeneralSecurityException("Wrong password or key file for " + encrypted);
        }
        return new String(plain, MARKER_LENGTH, plain.length - MARKER_LENGTH, StandardCharsets.UTF_8).toCharArray();
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, iv);
        return cipher;
    }
}
