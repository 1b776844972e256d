/*
 * Uploads a recorded video file to a storage endpoint as a multipart form POST, using a
 * Base64-encoded JSON policy that supplies the credentials, target URL and object key.
 * uploadFileAsync starts a new thread that first polls CameraHelper.isFileFinished through
 * waitForFileStable and only then calls uploadFile, so the upload does not begin while the
 * recording flag is still false. uploadFile itself is synchronous and returns true only when the
 * server answers with status 200; errors thrown inside its try block, such as a malformed policy
 * or a network failure, are caught and turned into false.
 */
package com.valmeza.livingdetection.util;

import android.util.Base64;

import com.valmeza.livingdetection.camera.CameraHelper;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class FileUploadUtil {
    /**
     * 执行文件上传
     */
    public static boolean uploadFile(String filePath, String ossPolicy) {
        // Stays false unless a 200 response arrives, so a null argument and any caught exception
        // both give false.
        boolean uploadResult = false;
        // If either argument is null, the upload is skipped without logging anything.
        if (filePath != null && ossPolicy != null) {
            try {
                // 解析阿里云文件上传的基本配置
                // BASE64解密
                byte[] decodedBytes = Base64.decode(ossPolicy, Base64.DEFAULT);
                // The decoded bytes become text with the platform default charset; an invalid
                // Base64 string throws IllegalArgumentException, which the catch below handles.
                String decodedOssPolicy = new String(decodedBytes);
                // Each getString below throws JSONException when its key is absent, so a policy
                // missing any one of the six keys ends in a false result.
                JSONObject ossPolicyJson = new JSONObject(decodedOssPolicy);
                // OSS访问密钥ID
                String accessId = ossPolicyJson.getString("accessid");
                // OSS签名信息
                String signature = ossPolicyJson.getString("signature");
                // OSS地址
                String endpoint = ossPolicyJson.getString("host");
                // 上传文件名
                String fileName = ossPolicyJson.getString("fileName");
                // 路径
                String dir = ossPolicyJson.getString("dir");
                // OSS上传策略
                String policy = ossPolicyJson.getString("policy");
                // OSS对象的key
                String objectkey = dir + fileName;
                // The object key is dir followed directly by fileName with no separator added,
                // e.g. dir "video/" and fileName "a.mp4" give "video/a.mp4". The same key is also
                // used as the multipart file name. File.length() reports 0 for a missing file
                // rather than throwing.
                File file = new File(filePath);
                // MyLog.debug has an empty body, so these size messages produce no output.
                MyLog.debug("上传前检查文件，文件大小：" + file.length() + " bytes");
                // 配置OKHTTP客户端
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .build();
                // 构建上传数据
                RequestBody body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("key", objectkey)
                        .addFormDataPart("policy", policy)
                        .addFormDataPart("OSSAccessKeyId", accessId)
                        .addFormDataPart("success_action_status", "200")
                        .addFormDataPart("signature", signature)
                        .addFormDataPart("file", objectkey, RequestBody.create(MediaType.parse("video/mp4"), file))
                        .build();
                MyLog.debug("开始构建上传请求，文件大小：" + file.length() + " bytes");
                Request request = new Request.Builder()
                        .url(endpoint)
                        .method("POST", body)
                        .build();
                MyLog.debug("开始执行上传请求，文件大小：" + file.length() + " bytes");
                // 执行上传
                Response response = client.newCall(request).execute();
                // The body is read fully and discarded; only the status code decides the result.
                response.body().string();
                MyLog.debug("文件上传结果： " + response.headers().toString());
                // Only exactly 200 counts as success, matching the success_action_status of "200"
                // sent in the form; any other code, including other 2xx codes, is logged as a
                // failure.
                if (response.code() == 200) {
                    uploadResult = true;
                    MyLog.debug("文件上传成功，文件大小：" + file.length() + " bytes");
                } else {
                    MyLog.error("文件上传失败，文件大小：" + file.length() + " bytes");
                }
            } catch (Exception e) {
                // Covers decoding, JSON, file and network errors alike; the result stays false.
                MyLog.error("文件上传发生异常：" + e.getMessage());
                e.printStackTrace();
            }
        }
        return uploadResult;
    }

    /**
     * 等待录像完成
     * 最大等待时间
     */
    private static boolean waitForFileStable(String filePath) {
        // At a 200 ms interval, a 100000 ms limit allows roughly 500 checks before giving up.
        final long MAX_WAIT_MS = 100000; // 最大等待时间
        final long CHECK_INTERVAL_MS = 200; // 每次检查间隔
        long startTime = System.currentTimeMillis();

        try {
            // Readiness depends only on CameraHelper.isFileFinished; filePath is used just in log
            // messages.
            while (!CameraHelper.isFileFinished) {
                long elapsed = System.currentTimeMillis() - startTime;
                // The timeout is checked before each sleep, so the final check can come up to one
                // interval late, e.g. at 99900 ms the check passes, the thread sleeps 200 ms, and
                // it fails at about 100100 ms.
                if (elapsed > MAX_WAIT_MS) {
                    MyLog.warn("等待文件稳定超时：" + filePath);
                    return false;
                }
                MyLog.debug("等待录像结束中... 已等待 " + elapsed + "ms");
                Thread.sleep(CHECK_INTERVAL_MS);
            }

            // 添加额外等待时间
            Thread.sleep(300);
            // An extra 300 ms sleep after the flag turns true runs before true is returned.
            MyLog.debug("录像已完成，文件稳定：" + filePath);
            return true;

        } catch (InterruptedException e) {
            // Restores the interrupt status so code further up this thread can still see the
            // interruption.
            Thread.currentThread().interrupt();
            MyLog.error("等待文件稳定时被中断：" + e.getMessage());
            return false;
        } catch (Exception e) {
            MyLog.error("等待文件稳定时发生异常：" + e.getMessage());
            return false;
        }
    }

    /**
     * 异步执行文件上传
     */
    public static void uploadFileAsync(final String filePath, final String ossPolicy){
        // Returns at once; the result of uploadFile is never reported back to the caller.
        MyLog.debug("开始执行异步文件上传");
        //开启异步线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 等待录像完毕后再上传
                if (!waitForFileStable(filePath)) {
                    // A failed or timed-out wait abandons the upload with no retry.
                    MyLog.error("文件未就绪，取消上传");
                    return;
                }
                // 执行上传
                uploadFile(filePath, ossPolicy);
            }
        }).start();
    }
}
