/*
 * Derives a 128-bit AES key from a password with PBKDF2-HMAC-SHA1 and hands it to RijndaelCrypt.
 * Encrypt and Decrypt only convert strings to UTF-8 bytes and delegate to it. If key derivation
 * throws, the constructor logs the exception and leaves myRijndael null, so Encrypt and Decrypt
 * would then throw NullPointerException.
 */
package com.sollenor.tasks2.Cryptography;

import android.util.Log;

import java.nio.charset.Charset;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class AESCryptography {
    private RijndaelCrypt myRijndael = null;
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    private int iterations;
    private byte[] salt;

    public AESCryptography(String strPassword) {
        try {
            // iterations and salt must be assigned before GenerateKey runs, because it reads both
            // fields.
            iterations = 1000;
            salt = "SALT_PLACEHOLDER".getBytes(UTF8_CHARSET);
            myRijndael = new RijndaelCrypt(GenerateKey(strPassword));
        }
        catch(Exception e) {
            Log.e(e.getMessage(), e.toString());
        }
    }

    /**
     * Encrypt the text that is passed in
     * @param strCipherText
     * @return
     */
    public String Encrypt(String strPlainText){
        return  myRijndael.encrypt(strPlainText.getBytes(UTF8_CHARSET));
    }

    /**
     * Decrypt the text that is passed in
     * @param strCipherText
     * @return
     */
    public String Decrypt(String strCipherText){
        // Expects the Base64 text produced by Encrypt; RijndaelCrypt.decrypt Base64-decodes these
        // bytes before deciphering.
        return  myRijndael.decrypt(strCipherText.getBytes(UTF8_CHARSET));
    }

    private byte[] GenerateKey(String strPassword)  throws  NoSuchAlgorithmException, InvalidKeySpecException {
        Key secret;
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // 128 is the derived key length in bits, so getEncoded returns 16 bytes, an AES-128 key.
        PBEKeySpec keyspec = new PBEKeySpec(strPassword.toCharArray(), salt, iterations, 128);
        secret = factory.generateSecret(keyspec);

        return secret.getEncoded();
    }
}
