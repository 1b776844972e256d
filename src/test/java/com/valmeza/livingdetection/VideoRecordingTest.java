package com.valmeza.livingdetection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.valmeza.livingdetection.camera.CameraHelper;
import com.valmeza.livingdetection.example.Device;
import com.valmeza.livingdetection.example.ExampleHost;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** Jobs 5 and 6: the recorded video, its upload, and getLivingDetectVideo. */
public class VideoRecordingTest extends HostTestBase {

    @Test
    public void recordedVideoIsAnsweredFoundAndUploaded() throws Exception {
        module.verifyInit(json("{\"livingType\":2,\"isRecordVideo\":true}"));
        String token = token("ossPolicy", ExampleHost.ossPolicy(server, "videos/", "run.mp4"));
        start(token);
        JSONObject answer = runUntilAnswer(openScreen(), 128);

        assertEquals("ELD_SUCCESS", answer.getString("code"));
        File video = new File(answer.getString("videoPath"));
        assertTrue(video.length() > 0);
        assertTrue(CameraHelper.isFileFinished);

        JSONObject found = module.getLivingDetectVideo(json("{}").fluentPut("token", token));
        assertEquals("ELD_SUCCESS", found.getString("code"));
        assertEquals(video.getAbsolutePath(), found.getString("data"));

        assertTrue(Device.idleUntil(() -> server.uploads.containsKey("videos/run.mp4"), 10000));
        assertArrayEquals(Files.readAllBytes(video.toPath()), server.uploads.get("videos/run.mp4"));
    }

    @Test
    public void getLivingDetectVideoErrorAnswers() {
        JSONObject beforeInit = module.getLivingDetectVideo(json("{\"token\":\"t\"}"));
        assertEquals("ELD_FAILED", beforeInit.getString("code"));

        module.verifyInit(json("{\"livingType\":2}"));
        JSONObject noToken = module.getLivingDetectVideo(json("{}"));
        assertEquals("ELD_PARAME_ERROR", noToken.getString("code"));
        assertEquals("传入token为空", noToken.getString("msg"));
    }
}
