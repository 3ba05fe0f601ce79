/*
 * Tests Helper against a fixed key pair under src/test/resources: a round trip of non-ASCII text,
 * decryption of a compressed message made by gpg, the exceptions for a wrong passphrase and for
 * non-hex input, and null results when keys are absent. The key bytes are loaded once into static
 * fields that every test shares.
 */
package com.pridaren.pgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.commons.codec.DecoderException;
import org.bouncycastle.openpgp.PGPException;
import org.junit.Test;

public class HelperTest {

    private static final String PASSPHRASE = "test-passphrase";
    private static final byte[] PUBLIC_KEY = Helper.getKeyFileContentAsByteArray("src/test/resources/test.pub");
    private static final byte[] SECRET_KEY = Helper.getKeyFileContentAsByteArray("src/test/resources/test.sec");

    /** gpg --encrypt of "Hello from gpg" to the test key; gpg compressed it. */
    private static final String GPG_MESSAGE = "845e031c96d6542ee41f7612010740b2ec877c10a710bfa918b6d6ee1f70cc711b7643be0d5b0b425f19cc6777e03a306721f119f4405ec78b08ce12286447e79bdf0bf97a3e416d703540928132e32594637ecae5f7fee0cec11db2db6a80ced249012ed14833f39c470a65e442049d839b29681853d6e9a632fdea9963a5b3114def173343e367b333fa1675a163c124e5f1fa7af34c5304b590531801961f3f057c6247bd713ad471e3";

    @Test
    public void encryptedTextDecryptsBack() throws Exception {
        // The umlaut and ß check that the text survives UTF-8 encoding both ways.
        String text = "Grüße, PGP";
        String hex = Helper.encryptData(text, PUBLIC_KEY);

        // The output must be lowercase hex digits only.
        assertTrue(hex.matches("[0-9a-f]+"));
        assertEquals(text, Helper.decryptData(hex, SECRET_KEY, PASSPHRASE));
    }

    @Test
    public void decryptsCompressedMessageFromGpg() throws Exception {
        assertEquals("Hello from gpg", Helper.decryptData(GPG_MESSAGE, SECRET_KEY, PASSPHRASE));
    }

    @Test(expected = PGPException.class)
    public void wrongPassphraseThrows() throws Exception {
        // The hex here is valid, so the PGPException comes from unlocking the secret key rather
        // than from decoding.
        Helper.decryptData(GPG_MESSAGE, SECRET_KEY, "wrong");
    }

    @Test(expected = DecoderException.class)
    public void textThatIsNotHexThrows() throws Exception {
        // Text that is not hex fails with commons-codec's DecoderException, not a PGPException.
        Helper.decryptData("not hex", SECRET_KEY, PASSPHRASE);
    }

    @Test
    public void loadsKeysOrGivesNull() {
        // Absent keys, whether named by path or passed as null bytes, give null rather than an
        // exception.
        assertTrue(Helper.loadPublicKey("/test.pub").isEncryptionKey());
        assertNull(Helper.loadPublicKey("/missing.pub"));
        assertNull(Helper.loadPublicKey((byte[]) null));
        assertNull(Helper.getKeyFileContentAsByteArray("missing.key"));
    }
}
