/*
 * Computes a one-shot message digest of a byte array with a JDK MessageDigest chosen by name.
 */
package com.valmeza.livingdetection.device;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digest {
    public enum DigestAlgorithm {
        MD5,
        SHA1,
        SHA224,
        SHA256,
        SHA384,
        SHA512;

        public String getAlgorithmName() {
            // Returns the constant name unchanged, e.g. "SHA384", which is the string
            // MessageDigest.getInstance receives.
            return this.toString();
        }
    }

    public static byte[] digest(String algorithm, byte[] data) throws NoSuchAlgorithmException {
        // Throws NoSuchAlgorithmException when no installed provider knows the name.
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        digest.reset();
        digest.update(data);
        return digest.digest();
    }
}
