package com.valmeza.livingdetection;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import com.valmeza.livingdetection.device.Digest;
import com.valmeza.livingdetection.device.HexUtil;
import com.valmeza.livingdetection.util.MyLog;
import com.valmeza.livingdetection.util.StringUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * 视频管理
 */
public class EsVideoManager {
    /**
     * The same prefix builds video file names and decides which files RemoveAllLDTVideo deletes.
     */
    final static String videoPrefixName = "ES_LDT_VIDEO";


    /**
     * The name is the hex MD5 of the Base64-decoded token, or of the token's own text when it is
     * not Base64 (a JSON token). Its 16 digest bytes give 32 hex characters. Any other failure
     * gives "".
     */
    private static String token2SafeString(String token) {

        try {

            byte[] tokenBytes;
            try {
                tokenBytes = Base64.decode(token, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                tokenBytes = token.getBytes(StandardCharsets.UTF_8);
            }

            byte[] digestdata = Digest.digest(Digest.DigestAlgorithm.MD5.getAlgorithmName(),tokenBytes);

            return HexUtil.toHex(digestdata);

        } catch (Exception e) {
            return "";
        }

    }

    /**
     * 获取默认视频路径
     * @param context
     * @param token token
     * @return
     */
    public static String getLivingDetectVideoPath(Context context, String token){
        return getLivingDetectVideoPath(context,token,"mp4");
    }

    /**
     * 获取视频路径
     * @param context
     * @param token
     * @param extendName
     * @return
     */
    public  static String getLivingDetectVideoPath(Context context, String token, String extendName) {
        String result = "";
        try{
            String name = token2SafeString(token);
            // Gives, for example, "<movies dir>/ES_LDT_VIDEO<32 hex>.mp4".
            return String.format("%s/%s%s.%s",
                    context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getPath(),
                    videoPrefixName,
                    name,
                    extendName);
        }catch(Exception e){
            e.printStackTrace();
        }

        // Reached only on an exception, for example when external storage is unavailable and
        // getExternalFilesDir returns null. Callers treat the blank value as failure.
        return result;
    }

    /**
     * 获取活体检测视频
     * @param context
     * @param token
     * @return
     */
    public static File getLDTVideo(Context context,String token){
        // Returns null both for a blank path and for a missing file.
        String filePath = EsVideoManager.getLivingDetectVideoPath(context,token);

        if(StringUtil.isBlank(filePath)) {
            MyLog.error("获取视频文件路径失败");
            return null;
        }

        File file = new File(filePath);
        if(file.exists()) {
            MyLog.debug("获取视频文件成功，文件大小：" + file.length()+ " bytes" );
        }else{
            MyLog.error("视频文件不存在");
            return null;
        }
        return file;
    }

    /**
     * 删除视频
     * @param context
     */
    public static void RemoveAllLDTVideo(Context context) {
        // Null while external storage is unavailable; then there is nothing to delete.
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if(directory != null && directory.exists()) {
            if(directory.isDirectory()) {
                File []files = directory.listFiles();
                for(int i = 0; i < files.length; ++i) {
                    // Only files with the video prefix are deleted. Other files and subdirectory
                    // contents stay.
                    if(files[i].getName().startsWith(videoPrefixName)) {
                        files[i].delete();
                    }
                }
            }

        }
    }
}
