/*
 * Uploads a local file as a multipart form POST whose credentials come from a Base64-encoded JSON
 * policy holding accessid, signature, host, fileName, dir and policy. uploadFile blocks until the
 * server answers and returns true only for HTTP 200. uploadFileAsync runs it on a new thread and
 * does not pass the result back, so only the log shows the outcome.
 */
package com.valmeza.livingdetection.util;

import android.util.Base64;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class FileUploadUtil {

    public static boolean uploadFile(String filePath,String ossPolicy){
        boolean uploadResult = false;
        // A null path or policy returns false without any network call. Every failure after this
        // point, such as bad Base64, a missing JSON key or an I/O error, is caught and also
        // returns false.
        if (filePath != null && ossPolicy != null){
            try {
                byte[] policyBytes = Base64.decode(ossPolicy, Base64.DEFAULT);
                String ossPolicyStr = new String(policyBytes);
                JSONObject policyJson = new JSONObject(ossPolicyStr);

                String accessId = policyJson.getString("accessid");
                String signature = policyJson.getString("signature");
                String endpoint = policyJson.getString("host");
                String fileName = policyJson.getString("fileName");
                String dir =  policyJson.getString("dir");
                String policy =  policyJson.getString("policy");
                // dir and fileName are joined without a separator, so dir "video/" and fileName
                // "a.mp4" give "video/a.mp4".
                String objectkey =  dir+fileName;
                File userfile = new File(filePath);

                OkHttpClient client = new OkHttpClient().newBuilder()
                        .build();

                // key names the stored object, and the file part reuses it as its filename; the
                // file part is added after every policy field.
                RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("key",objectkey)
                        .addFormDataPart("policy",policy)
                        .addFormDataPart("OSSAccessKeyId", accessId)
                        .addFormDataPart("success_action_status","200")//让服务端返回200,不然，默认会返回204
                        .addFormDataPart("signature",signature)
                        .addFormDataPart("file",objectkey,RequestBody.create(MediaType.parse("application/octet-stream"),userfile))
                        .build();

                Request request = new Request.Builder()
                        .url(endpoint)
                        .method("POST", requestBody)
                        .build();
                // execute blocks the calling thread, which is why uploadFileAsync moves the call
                // onto its own thread.
                Response response = client.newCall(request).execute();
                response.body().string();
                MyLog.info( "\u6587\u4ef6\u4e0a\u4f20\u7ed3\u679c\uff1a "+response.headers().toString());

                // Only 200 counts as success, and the success_action_status field above asks the
                // server for that code.
                if (response.code()==200){
                    uploadResult = true;
                }else {
                    MyLog.error( "\u6587\u4ef6\u4e0a\u4f20\u5931\u8d25");
                }
            }catch (Exception e){
                MyLog.error("\u6587\u4ef6\u4e0a\u4f20\u53d1\u751f\u5f02\u5e38\uff1a"+e.getMessage());
                e.printStackTrace();
            }
        }

        return uploadResult;
    }

    public static void uploadFileAsync(String filePath,String ossPolicy){


        MyLog.info("\u5f00\u59cb\u6267\u884c\u5f02\u6b65\u6587\u4ef6\u4e0a\u4f20\uff1a"+ filePath);
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadFile(filePath,ossPolicy);
            }
        }).start();
    }
}
