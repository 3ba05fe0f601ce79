/*
 * Wraps OpenPGP work on strings and key bytes, passing parsing, encryption and decryption on to
 * Utilities. Public keys are loaded from byte arrays or classpath resources; these loaders catch
 * failures, print them and return null. encryptData turns plaintext into UTF-8 bytes before
 * encrypting, and rejects a key that did not load. decryptData hex-decodes the ciphertext and
 * hands it, with the private key bytes and passphrase, to Utilities. writeFileToLiteralData
 * streams input into a literal data packet and closes both streams.
 */
package com.pridaren.pgp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;

public class Helper {

    public static void writeFileToLiteralData(
            OutputStream out,
            char fileType,
            InputStream inputStream, int BUFFER_SIZE)
            throws IOException {

        PGPLiteralDataGenerator lData = new PGPLiteralDataGenerator();
        // The packet is tagged binary with the console name and the current time. Because a buffer
        // is supplied, the generator writes in partial-length chunks of BUFFER_SIZE bytes, so the
        // total length need not be known up front.
        OutputStream pOut = lData.open(
                out,
                PGPLiteralData.BINARY,
                PGPLiteralData.CONSOLE,
                new Date(),
                new byte[BUFFER_SIZE]);

        pipeFileContents( inputStream, pOut, BUFFER_SIZE);
    }

    private static void pipeFileContents(InputStream in, OutputStream pOut, int bufSize) throws IOException {
        byte[] buf = new byte[bufSize];

        int len;
        try {
            // Stops when read returns -1 at end of stream, or 0.
            while ((len = in.read(buf)) > 0) {
                pOut.write(buf, 0, len);
            }
        } finally {
            // Closing pOut finishes the literal packet. Without it the output would be truncated.
            pOut.close();
            in.close();
        }

    }

    protected final static char[] HEXARRAY = "0123456789abcdef".toCharArray();
    /**
     * Each byte becomes two lowercase hex digits, high nibble first. For byte -89: v = 167, 167
     * >>> 4 = 10 gives 'a', and 167 & 0x0F = 7 gives '7', so the result is "a7".
     */
    public static String encodeHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // The mask keeps bytes above 0x7F from becoming negative array indexes.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEXARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEXARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static PGPPublicKey loadPublicKey(byte[] institutionKeyBytes) {
        PGPPublicKey publicKey = null;

        // A null array skips parsing and returns null.
        if(institutionKeyBytes != null) {
            try (InputStream keyStream = new ByteArrayInputStream(
                    institutionKeyBytes)) {

                publicKey = Utilities.readPublicKey(keyStream);
            } catch (Exception ex) {
                publicKey = null;
                ex.printStackTrace();
            }
        }

        return publicKey;
    }

    public static PGPPublicKey loadPublicKey(String filePath){

        PGPPublicKey publicKey = null;

        // A path without a leading slash is resolved relative to this class's package. A missing
        // resource makes getResource return null, and the resulting exception is caught, so the
        // method returns null.
        try(InputStream keyStream = Helper.class.getResource(filePath).openStream();) {
            publicKey = Utilities.readPublicKey(keyStream);

        }catch (Exception ex){
            ex.printStackTrace();
        }

        return publicKey;
    }

    public PGPPublicKey getPublicKey(byte[] publickeyArray) {

        return loadPublicKey(publickeyArray);

    }

    public static String encryptData(String data, byte[] publicKeyArray) throws Exception{

        PGPPublicKey publicKey = loadPublicKey(publicKeyArray);
        // Null or unparsable key bytes both end here as IllegalArgumentException.
        if (publicKey == null) {
            throw new IllegalArgumentException("Could not load the public key");
        }

        try(InputStream inputStream = new ByteArrayInputStream(
                getStringAsByteArray(data))) {

            return Utilities.encryptData(inputStream, publicKey, false);

        }catch (Exception ex){
            throw ex;
        }

    }


    /**
     * Throws on bad hex and on any key or decryption failure.
     */
    public static String decryptData(String encryptedData, byte[] privateKey, String privateKeyPassword) throws Exception{

        String clearData = "";
        // DecoderException is thrown for odd-length or non-hex input before any key stream is
        // opened.
        byte[] encryptedDataArray = Hex.decodeHex(encryptedData.toCharArray());

        try {

            try (InputStream keyStream = new ByteArrayInputStream(privateKey)) {

                try(InputStream encryptedDataStream = new ByteArrayInputStream(encryptedDataArray)){
                    clearData = Utilities.decryptData(encryptedDataStream, keyStream, privateKeyPassword.toCharArray());
                }catch (Exception exDecrypte){
                    throw exDecrypte;
                }

            } catch (Exception exKey) {
                throw exKey;
            }

        }catch (Exception exp){
            throw exp;
        }
        return clearData;

    }


    public static byte[] getKeyFileContentAsByteArray(String filePath){

        try {

            File keyFile = new File(filePath);

            // Relative paths resolve against the working directory. On failure the method returns
            // null instead of throwing.
            return Files.readAllBytes(keyFile.toPath());

        } catch (IOException ex) {
            ex.printStackTrace();
            System.out.println("Could not read public and private keys from file");
            return null;
        }

    }

    public static byte[] getStringAsByteArray(String plainText){

        // UTF-8 is fixed so the encrypted bytes do not depend on the platform's default charset.
        return plainText.getBytes(StandardCharsets.UTF_8);

    }

}
