package com.valmeza.livingdetection.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The uploads' error paths: a rejected verify message, an unknown service path, a bad or refused OSS policy. */
@RunWith(RobolectricTestRunner.class)
public class UploadFailureTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void verifyMessageUploadFailures() {
        EsLivingDetectionManager.service_base_url = server.url();
        assertEquals("1001", JSONObject.parseObject(HTTPClient.postVerifyMsg("t", "")).getString("code"));

        EsLivingDetectionManager.service_base_url = server.url() + "/elsewhere";
        assertEquals("", HTTPClient.postVerifyMsg("t", "abc"));
    }

    @Test
    public void videoUploadFailures() throws Exception {
        File video = File.createTempFile("video", ".mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3});

        assertFalse(FileUploadUtil.uploadFile(video.getPath(), policy(null)));
        assertFalse(FileUploadUtil.uploadFile(video.getPath(), policy(server.url() + "/elsewhere")));
        assertEquals(0, server.uploads.size());
    }

    private static String policy(String host) {
        JSONObject policy = new JSONObject();
        policy.put("accessid", "a");
        policy.put("signature", "s");
        if (host != null) policy.put("host", host);
        policy.put("fileName", "f.mp4");
        policy.put("dir", "d/");
        policy.put("policy", "p");
        return Base64.encodeToString(policy.toJSONString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
