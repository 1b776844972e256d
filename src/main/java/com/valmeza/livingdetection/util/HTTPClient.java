/*
 * Sends a verification result to the service. postVerifyMsg wraps the token and the message in a
 * JSON object and posts it with OkHttp to the base URL held by EsLivingDetectionManager plus
 * VERIFY_PATH. It then blocks until the answer arrives or the call fails.
 */
package com.valmeza.livingdetection.util;

import com.alibaba.fastjson.JSONObject;
import com.valmeza.livingdetection.EsLivingDetectionManager;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 活体检测服务接口
 */
public class HTTPClient {
    static final String VERIFY_PATH = "/livingdetection/verify";

    /**
     * 上传活体检测结果 verifyMsg 到 EsLivingDetectionManager.service_base_url。
     * Blocking, so it runs off the main thread. Returns the response body, or "" on a timeout,
     * an I/O error or a non-2xx answer.
     */
    public static String postVerifyMsg(String token, String verifyMsg) {
        // A new client on every call, with 10 s to connect and 20 s to read, so a slow server
        // keeps the calling thread waiting up to these limits.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS).build();
        JSONObject jo = new JSONObject();
        jo.put("token", token);
        jo.put("verifyMsg", verifyMsg);
        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jo.toJSONString());
            Request request = new Request.Builder().url(EsLivingDetectionManager.service_base_url + VERIFY_PATH).post(body).build();
            // try-with-resources closes the response, and with it the connection, on every path
            // out of this block.
            try (Response response = client.newCall(request).execute()) {
                // A caller cannot tell a failure from an empty body, since both come back as "".
                if (!response.isSuccessful() || response.body() == null) {
                    MyLog.error("上传verifyMsg 服务器返回 " + response.code());
                    return "";
                }
                return response.body().string();
            }
        } catch (Exception e) {
            MyLog.error("上传verifyMsg 异常：" + e.getMessage());
            return "";
        }
    }
}
