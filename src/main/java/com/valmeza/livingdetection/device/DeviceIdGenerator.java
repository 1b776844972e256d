/*
 * Builds a 48-byte device fingerprint. It joins the brand, the whitespace-stripped model and the
 * Android ID, hashes them with SHA384 through Digest, and places the first 44 digest bytes after a
 * fixed 4-byte header. DeviceInfo.getOrCreateDeviceId turns the result into the stored device ID.
 */
package com.valmeza.livingdetection.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.NoSuchAlgorithmException;

public class DeviceIdGenerator {
    /**
     * Fixed prefix that is copied into bytes 0 to 3 of every hash.
     */
    private static final byte[] magicHeader = {
            (byte) 0x85,
            (byte) 0x79,
            (byte) 0x61,
            (byte) 0xF0
    };

    protected static byte[] buildDeviceHash(Context context) {
        try {
            String realModel = getModel();
            String realManufacturer = getBrand();
            String uuid = getAndroidId(context);
            String deviceInfo = realManufacturer + realModel + uuid;
            // getBytes uses the platform default charset, so the digest input depends on it as
            // well as on the three strings.
            byte[] deviceInfoDigest = Digest.digest(Digest.DigestAlgorithm.SHA384.getAlgorithmName(), deviceInfo.getBytes());
            byte[] hash = new byte[48];
            System.arraycopy(magicHeader, 0, hash, 0, 4);
            // The SHA-384 digest is 48 bytes, but only 44 fit after the 4-byte header, so its last
            // 4 bytes are dropped to keep the total at 48.
            System.arraycopy(deviceInfoDigest, 0, hash, 4, 44);
            return hash;
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm gives null instead of a hash, and callers must check for it, as
            // getOrCreateDeviceId does.
            e.printStackTrace();
            return null;
        }
    }

    protected static String getBrand() {
        String manufacturer = Build.BRAND;
        return manufacturer;
    }

    protected static String getModel() {
        String model = Build.MODEL;
        if (model != null) {
            // "\\s*" removes every run of whitespace, so " Pixel 7 " becomes "Pixel7".
            model = model.trim().replaceAll("\\s*", "");
        } else {
            model = "";
        }

        return model;
    }

    protected static String getAndroidId(Context context) {
        String androidId = null;
        try {
            // Any exception from the lookup is printed, and null is returned.
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return androidId;
    }
}
