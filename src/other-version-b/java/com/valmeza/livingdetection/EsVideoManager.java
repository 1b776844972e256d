package com.valmeza.livingdetection;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import com.valmeza.livingdetection.crypto.DigestUtil;
import com.valmeza.livingdetection.device.HexUtil;
import com.valmeza.livingdetection.util.StringUtil;

import java.io.File;

/**
 * Videos live in the app's external Movies directory, named with the ES_LDT_VIDEO prefix followed
 * by the hex MD5 of the Base64-decoded token, or of the token's text when it is not Base64.
 */
public class EsVideoManager {
    static final String videoPrefixName = "ES_LDT_VIDEO";

    private static String token2SafeString(String _token) throws Exception {
        try {
            // A token that is not valid Base64 is hashed as its own text, so it still gets a name
            // of its own. A failing digest throws, and the caller then gives no path.
            byte[] digestRes = DigestUtil.digest(DigestUtil.DigestAlgorithm.MD5.getAlgorithmName(), Base64.decode(_token, Base64.DEFAULT));
            return HexUtil.toHex(digestRes);
        } catch (IllegalArgumentException e) {
            return HexUtil.toHex(DigestUtil.digest(DigestUtil.DigestAlgorithm.MD5.getAlgorithmName(), _token.getBytes()));
        }
    }

    public static String getLivingDetectVideoPath(Context context, String _token) {
        return getLivingDetectVideoPath(context, _token, "mp4");
    }

    public static String getLivingDetectVideoPath(Context context, String _token, String suffix) {
        String path = "";

        try {
            String safeToken = token2SafeString(_token);
            // If the Movies directory is unavailable, or the token gives no name, the exception is
            // caught and the empty path is returned.
            path = String.format("%s/%s%s.%s", context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getPath(), "ES_LDT_VIDEO", safeToken, suffix);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return path;
    }

    public static File getLDTVideo(Context context, String _token) {
        String path = getLivingDetectVideoPath(context, _token);
        // Returns null both when no path can be built and when the file does not exist.
        if (StringUtil.isBlank(path)) {
            return null;
        } else {
            File file = new File(path);
            return file.exists() ? file : null;
        }
    }

    public static void RemoveAllLDTVideo(Context context) {
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getPath());
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            int count = files.length;

            for(int i = 0; i < count; ++i) {
                File f = files[i];
                // Only files with the video prefix are deleted, and failed deletions are ignored.
                if (f.getName().startsWith("ES_LDT_VIDEO")) {
                    f.delete();
                }
            }

        }
    }
}
