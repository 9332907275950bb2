/*
 * Checks that Encryptor gives stable text for one key, that only the same key file and password
 * decrypt it, and that a key blob of the wrong size is refused.
 */
package com.wellerix.navopt.compiler.sqlAnonymizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.GeneralSecurityException;

import org.junit.Test;

public class EncryptorTest {

    private static final char[] PASSWORD = "Passw0rd#".toCharArray();

    @Test
    public void nameComesBackThroughKeyFileAndPassword() throws Exception {
        Encryptor encryptor = new Encryptor(PASSWORD);
        String encrypted = encryptor.encrypt("sales_2024");
        assertEquals(encrypted, encryptor.encrypt("sales_2024"));
        // The whole text must start with a and end with 0, so this passes only while BEGIN_CHAR is
        // 'a' and END_CHAR is '0'.
        assertTrue(encrypted.matches("a[a-zA-Z0-8]*?0"));

        // Rebuilding the blob from the saved bytes stands for reading a .passkey file.
        EncryptionKeyBlob blob = EncryptionKeyBlob.createFromByteArray(encryptor.getKeyBlob().keyBlob);
        assertEquals("sales_2024", new String(new Encryptor(blob, PASSWORD).decrypt(encrypted)));
        // A password one character off, and below a fresh random key file, fail the padding or
        // zero-marker check, so decrypt throws instead of giving a name.
        Encryptor wrongPassword = new Encryptor(blob, "Passw0rd$".toCharArray());
        assertThrows(GeneralSecurityException.class, () -> wrongPassword.decrypt(encrypted));
        Encryptor wrongKeyFile = new Encryptor(new Encryptor(PASSWORD).getKeyBlob(), PASSWORD);
        assertThrows(GeneralSecurityException.class, () -> wrongKeyFile.decrypt(encrypted));
    }

    @Test
    public void keyFileOfWrongLengthIsRefused() {
        // 31 bytes is one short of the 32 that two 16-byte parts need.
        assertThrows(IllegalArgumentException.class, () -> EncryptionKeyBlob.createFromByteArray(new byte[31]));
    }
}
