/*
 * Drives Helper's byte-array API end to end: both key files are read once before the loop and
 * reused for every text, which starts at index 3 because the key paths and passphrase take the
 * first three arguments.
 */
package com.pridaren.pgp;

/**
 * Encrypts each text to the public key, prints the hex, then prints what decrypting it gives back.
 * Arguments: public key file, secret key file, passphrase, one or more texts.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        byte[] publicKey = Helper.getKeyFileContentAsByteArray(args[0]);
        byte[] secretKey = Helper.getKeyFileContentAsByteArray(args[1]);

        for (int i = 3; i < args.length; i++) {
            String hex = Helper.encryptData(args[i], publicKey);
            System.out.println(hex);
            System.out.println(Helper.decryptData(hex, secretKey, args[2]));
        }
    }
}
