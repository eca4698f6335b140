package com.xd.ads.common.utils;

import android.util.Base64;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密处理
 */
public class DecodeUtil {
    private static final IvParameterSpec DEFAULT_IV = new
            IvParameterSpec(new byte[]
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private Cipher cipher;
    private Key key;
    private IvParameterSpec iv;

    public DecodeUtil(final String keyString) {
        this(keyString, 128);
    }

    public DecodeUtil(final String keyString, final int keySize) {
        this(keyString, keySize, null);
    }

    public DecodeUtil(final String keyString, final int keySize,
                      final String ivString) {
        key = (keySize == 256)
                ? new SecretKeySpec(getHash("SHA-256", keyString), ALGORITHM)
                : new SecretKeySpec(getHash("MD5", keyString), ALGORITHM);
        iv = (ivString != null)
                ? new IvParameterSpec(getHash("MD5", ivString)) : DEFAULT_IV;
        init();
    }

    public static String decryptString(final String str) {
        String result = null;
        try {
            final DecodeUtil decoder =
                    new DecodeUtil("YOUR_AES_KEY", 128);
            result = decoder.decrypt(str);
        } catch (final Exception e) {
            AdsLog.e("decryptString = " + e.getMessage());
        }
        return result;
    }

    public static String encryptString(final String s) {
        final DecodeUtil encoder = new DecodeUtil("YOUR_AES_KEY",
                128);
        return encoder.encrypt(s);

    }
    // UTILITY METHODS
    /**
     * Computes the hash of a String using the specified algorithm and
     * returns a byte array.
     * @param algorithm  String
     * @param text  String
     * @return  byte[]
     */
    private static byte[] getHash(final String algorithm,
                                  final String text) {
        try {
            return getHash(algorithm, text.getBytes("UTF-8"));
        } catch (final Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Computes the hash of a byte array using the specified
     * algorithm and returns the resulting byte array.
     *
     * @param algorithm  String
     * @param bytes  byte[]
     * @return  byte[]
     */
    private static byte[] getHash(final String algorithm,
                                  final byte[] bytes) {
        try {
            final MessageDigest md =
                    MessageDigest.getInstance(algorithm);
            md.update(bytes);
            return md.digest();
        } catch (final Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    // BASIC METHODS
    /**
     * Called by the constructor to retrieve a Cipher instance.
     */
    private void init() {
        try {
            cipher = Cipher.getInstance(TRANSFORMATION);
        } catch (final Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Takes a Base64 encoded string of encrypted bytes,
     * converts it to a byte array, decrypts it using
     * the defined encryption settings, and returns the
     * resulting String.
     *
     * @param encryptedString  String
     * @return  String
     */
    public String decrypt(final String encryptedString) {
        try {

            return decrypt(Base64.decode(encryptedString, Base64.DEFAULT));
        } catch (final Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Takes an array of encrypted bytes,
     * decrypts it using the defined encryption
     * settings, and returns the resulting String.
     *
     * @param encryptedBytes  byte[]
     * @return  String
     */
    public String decrypt(final byte[] encryptedBytes) {
        AdsLog.d(" decode 64解码="+new String(encryptedBytes));
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            final byte[] bytes = cipher.doFinal(encryptedBytes);
            return new String(bytes, "UTF-8");
        } catch (final Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Encrypts a string of text using the defined encryption
     * settings, and returns the resulting byte array as a
     * Base64 encoded string.
     *
     * @param text  String
     * @return  String
     */
    public String encrypt(final String text) {
        try {
            return encrypt(text.getBytes("UTF-8"));
        } catch (final Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Encrypts a byte array of data using the defined
     * encryption settings, and returns the resulting
     * encrypted byte array as a Base64 encoded string.
     *
     * @param data  byte[]
     * @return  String
     */
    public String encrypt(final byte[] data) {
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            final byte[] bytes = cipher.doFinal(data);
            return new String(Base64.encode(bytes, Base64.NO_WRAP), "UTF-8");
        } catch (final Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
