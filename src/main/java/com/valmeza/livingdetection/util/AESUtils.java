/*
 * Wraps javax.crypto AES in one shared routine: encrypt and decrypt both call crypto and differ
 * only in the Cipher mode constant they pass. The caller picks the transformation string, usually
 * from AESAlgorithm.getAlgorithm(). The caller also supplies raw key bytes, and their length (16,
 * 24 or 32) sets the AES key size when the cipher is initialised.
 */
package com.valmeza.livingdetection.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {

    public static final String KEY_ALGORITHM = "AES";
    public static final int DEFAULT_KEY_SIZE = 256;
    /**
     * Maps each mode to its full JCA transformation; only ECB and CBC pad, so CTR and GCM take
     * input of any length.
     */
    public enum AESAlgorithm {
        ECB("AES/ECB/PKCS5Padding"),
        CBC("AES/CBC/PKCS7Padding"),
        CTR("AES/CTR/NoPadding"),
        GCM("AES/GCM/NoPadding");
        private String algorithm;
        AESAlgorithm(String algorithm) {
            this.algorithm = algorithm;
        }
        public String getAlgorithm() {
            return algorithm;
        }
    }

    private static byte[] crypto(byte[] key, byte[] iv, byte[] data,String algorithm, int opmode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {

        SecretKeySpec keySpec = new SecretKeySpec(key, KEY_ALGORITHM);
        Cipher cipher = Cipher.getInstance(algorithm);
        // A null or empty iv initialises without parameters, which is what ECB requires; any other
        // iv is wrapped in an IvParameterSpec.
        if (null == iv || iv.length <= 0) {
            cipher.init(opmode, keySpec);
        } else {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(opmode, keySpec, ivSpec);
        }
        // The whole input goes through one doFinal call; in a padded mode, a wrong key or corrupt
        // ciphertext surfaces here as BadPaddingException.
        return cipher.doFinal(data);
    }

    public  static byte[] encrypt(byte[] key, byte[] iv, byte[] data,String type) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {

        return  crypto(key, iv, data,type, Cipher.ENCRYPT_MODE);
    }

    public static byte[] decrypt(byte[] key, byte[] iv, byte[] data,String type) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {

        return  crypto(key, iv, data, type, Cipher.DECRYPT_MODE);
    }

}
