/*
 * Wraps one AES/CBC/PKCS7 Cipher with a key and one IV shared by every instance. encrypt returns
 * the ciphertext as Base64 text, and decrypt takes Base64 bytes and returns the plaintext string.
 * The cipher is re-initialised on each call, so one instance can alternate between the two
 * directions. Crypto failures are logged under TAG and reported as a null return rather than
 * thrown.
 */
package com.sollenor.tasks2.Cryptography;

import android.util.Base64;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RijndaelCrypt
{
    public static final String TAG = "YourAppName";
    private static String TRANSFORMATION =  "AES/CBC/PKCS7Padding";
    private static String ALGORITHM = "AES";
    private SecretKey _key;
    private Cipher _cipher;
    private IvParameterSpec _IVParamSpec;
    /**
     * 32 hex characters give 16 bytes, which is the AES block size that IvParameterSpec must match
     * for CBC.
     */
    private static byte[] IV = hexStringToByteArray("e84ad660c4721ae0e84ad660c4721ae0");

    public RijndaelCrypt(byte[] key)
    {
        try
        {
            // SecretKeySpec accepts any byte length here; a wrong AES key length only shows up
            // later, as an InvalidKeyException logged by encrypt or decrypt.
            _key = new SecretKeySpec(key, ALGORITHM);
            _cipher = Cipher.getInstance(TRANSFORMATION);
            _IVParamSpec = new IvParameterSpec(IV);
        }
        catch (NoSuchAlgorithmException e)
        {
            // When either catch runs, _cipher and _IVParamSpec stay null, and later encrypt or
            // decrypt calls throw an uncaught NullPointerException.
            Log.e(TAG, "No such algorithm " + ALGORITHM, e);
        }
        catch (NoSuchPaddingException e)
        {
            Log.e(TAG, "No such padding PKCS7", e);
        }
    }

    public String encrypt(byte[] text)
    {
        String value = null;
        try
        {
            // Calling init on every call sets the mode and resets the cipher, which lets one
            // instance serve both encrypt and decrypt.
            _cipher.init(Cipher.ENCRYPT_MODE, _key, _IVParamSpec);
            byte[] encryptedVal = _cipher.doFinal(text);
            // Base64.DEFAULT inserts line breaks and a trailing newline; Base64.decode with
            // DEFAULT in decrypt accepts them.
            value = Base64.encodeToString(encryptedVal, Base64.DEFAULT);
        }
        catch (InvalidKeyException e)
        {
            Log.e(TAG, "Invalid key  (invalid encoding, wrong length, uninitialized, etc).", e);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            Log.e(TAG, "Invalid or inappropriate algorithm parameters for " + ALGORITHM, e);
        }
        catch (IllegalBlockSizeException e)
        {
            Log.e(TAG, "The length of data provided to a block cipher is incorrect", e);
        }
        catch (BadPaddingException e)
        {
            Log.e(TAG, "The input data but the data is not padded properly.", e);
        }

        return value;
    }

    public String decrypt(byte[] text)
    {
        String plainText;
        try
        {
            _cipher.init(Cipher.DECRYPT_MODE, _key, _IVParamSpec);
            // Malformed Base64 makes decode throw IllegalArgumentException, which none of the
            // catches below handle, so it reaches the caller.
            byte[] decodedValue = Base64.decode(text, Base64.DEFAULT);
            byte[] decryptedVal = _cipher.doFinal(decodedValue);
            // Uses the platform default charset, which is UTF-8 on Android and so matches how
            // AESCryptography encodes its text.
            plainText = new String(decryptedVal);
        }
        catch (InvalidKeyException e)
        {
            plainText = null;
            Log.e(TAG, "Invalid key  (invalid encoding, wrong length, uninitialized, etc).", e);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            plainText = null;
            Log.e(TAG, "Invalid or inappropriate algorithm parameters for " + ALGORITHM, e);
        }
        catch (IllegalBlockSizeException e)
        {
            plainText = null;
            Log.e(TAG, "The length of data provided to a block cipher is incorrect", e);
        }
        catch (BadPaddingException e)
        {
            plainText = null;
            Log.e(TAG, "The input data but the data is not padded properly.", e);
        }
        return plainText;
    }

    /**
     * Converts a string with Hex characters to a byte array
     * @param s The hexstring
     * @return The byte array
     */
    public static byte[] hexStringToByteArray(String s) {
        final int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Each pair of hex characters becomes one byte; for "a5", 10 << 4 = 160, plus 5 gives
            // 165, which is cast to byte -91. An odd-length string throws
            // StringIndexOutOfBoundsException at charAt(i+1).
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
}
