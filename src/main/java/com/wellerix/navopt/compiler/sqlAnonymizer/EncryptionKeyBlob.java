package com.wellerix.navopt.compiler.sqlAnonymizer;

/**
 * The content of a .passkey file: the salt and the initialization vector of one anonymizing run.
 * With the password they give that run's key back; the password itself is not stored.
 */
public class EncryptionKeyBlob {

    static final int PART_LENGTH = 16;
    static final int LENGTH = 2 * PART_LENGTH;

    public final byte[] keyBlob;

    private EncryptionKeyBlob(byte[] keyBlob) {
        this.keyBlob = keyBlob;
    }

    public static EncryptionKeyBlob createFromByteArray(byte[] keyBlob) {
        if (keyBlob.length != LENGTH) {
            throw new IllegalArgumentException("Key file holds " + keyBlob.length + " bytes, not " + LENGTH + ". Check the key file.");
        }
        return new EncryptionKeyBlob(keyBlob.clone());
    }
}
