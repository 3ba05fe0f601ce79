/*
 * Reads OpenPGP key rings with the Bouncy Castle lightweight API, encrypts a stream to one public
 * key and decrypts a message back to text. A key found by readPublicKey is what encryptData
 * encrypts to, and encryptData returns the whole message as a hex string. decryptData takes the
 * message bytes, finds the secret key whose ID matches a recipient, unlocks it with the passphrase
 * and unwraps one optional compression layer before reading the literal data. The methods share no
 * state: each call builds its own generators and factories.
 */
package com.pridaren.pgp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.util.io.Streams;

public class Utilities {

    /**
     * 64 KiB, used both as the encryptor's stream buffer and as the chunk size handed on when
     * copying the input.
     */
    public static final int BUFFER_SIZE = 1 << 16;

    /**
     * Returns the first key of the (binary or armored) key data that can encrypt.
     */
    public static PGPPublicKey readPublicKey(InputStream in) throws IOException, PGPException {
        // getDecoderStream detects ASCII armor, so binary and armored key files both parse here.
        PGPPublicKeyRingCollection keyRings = new PGPPublicKeyRingCollection(
                PGPUtil.getDecoderStream(in), new BcKeyFingerprintCalculator());

        // Rings and keys are walked in file order and the first key that can encrypt is returned,
        // so a signing-only key is passed over for a later encryption subkey.
        for (PGPPublicKeyRing keyRing : keyRings) {
            for (PGPPublicKey key : keyRing) {
                if (key.isEncryptionKey()) {
                    return key;
                }
            }
        }
        // Also reached for key data that holds no rings at all.
        throw new PGPException("No encryption key found in key data");
    }

    /**
     * Encrypts the input to the key with AES-256 and an integrity packet, and returns the message as hex.
     */
    public static String encryptData(InputStream in, PGPPublicKey publicKey, boolean armor)
            throws IOException, PGPException {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        // With armor on, the returned hex encodes the armored text rather than the raw packets.
        OutputStream out = armor ? new ArmoredOutputStream(bOut) : bOut;

        // The integrity packet is what decryptData later checks through pbe.verify().
        PGPEncryptedDataGenerator encGen = new PGPEncryptedDataGenerator(
                new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true));
        // Only this one recipient is added, so only the matching secret key can unwrap the session
        // key.
        encGen.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(publicKey));

        // Passing a buffer makes the generator write partial-length packets, so the input's total
        // size need not be known in advance.
        OutputStream cOut = encGen.open(out, new byte[BUFFER_SIZE]);
        Helper.writeFileToLiteralData(cOut, PGPLiteralData.BINARY, in, BUFFER_SIZE);
        // cOut must close before out: closing it writes the last chunk and the integrity packet,
        // and closing the armored stream adds the footer, so bOut is complete only after both.
        cOut.close();
        out.close();

        return Helper.encodeHexString(bOut.toByteArray());
    }

    /**
     * Decrypts the message with the matching secret key and returns its literal data as UTF-8 text.
     */
    public static String decryptData(InputStream in, InputStream keyIn, char[] passphrase)
            throws IOException, PGPException {
        BcPGPObjectFactory pgpF = new BcPGPObjectFactory(PGPUtil.getDecoderStream(in));
        Object o = pgpF.nextObject();
        // A marker packet may come before the encrypted data.
        PGPEncryptedDataList enc = o instanceof PGPEncryptedDataList
                ? (PGPEncryptedDataList) o : (PGPEncryptedDataList) pgpF.nextObject();

        // The key data is parsed only after the message header, so a malformed message fails
        // before the key data is read.
        PGPSecretKeyRingCollection secretKeys = new PGPSecretKeyRingCollection(
                PGPUtil.getDecoderStream(keyIn), new BcKeyFingerprintCalculator());

        // Each entry is one recipient's wrapped session key; entries whose key ID is not in the
        // secret keyring are skipped, and the first match decides the result.
        for (PGPEncryptedData data : enc) {
            PGPPublicKeyEncryptedData pbe = (PGPPublicKeyEncryptedData) data;
            PGPSecretKey secretKey = secretKeys.getSecretKey(pbe.getKeyID());
            if (secretKey == null) {
                continue;
            }

            // A wrong passphrase makes this throw PGPException, which leaves the method rather
            // than moving on to another recipient.
            PGPPrivateKey privateKey = secretKey.extractPrivateKey(
                    new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(passphrase));
            Object message = new BcPGPObjectFactory(
                    pbe.getDataStream(new BcPublicKeyDataDecryptorFactory(privateKey))).nextObject();
            // gpg compresses by default, so the literal data may sit one level deeper; only one
            // level is unwrapped.
            if (message instanceof PGPCompressedData) {
                message = new BcPGPObjectFactory(((PGPCompressedData) message).getDataStream()).nextObject();
            }

            // The literal data is read to its end before verify, because the integrity check needs
            // the whole decrypted stream consumed.
            byte[] clear = Streams.readAll(((PGPLiteralData) message).getInputStream());
            if (!pbe.verify()) {
                throw new PGPException("Message failed integrity check");
            }
            // Decoding as UTF-8 matches how non-ASCII text is encoded in the round-trip test.
            return new String(clear, StandardCharsets.UTF_8);
        }
        // Reached when no recipient's key ID is in the secret keyring, or when the list is empty.
        throw new PGPException("No secret key found for the message");
    }
}
