package com.valmeza.livingdetection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.alibaba.fastjson.JSONObject;
import com.valmeza.livingdetection.activity.FaceAuthActivity;
import com.valmeza.livingdetection.camera.CameraHelper;
import com.valmeza.livingdetection.example.Device;
import com.valmeza.livingdetection.example.ExampleHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The recorded video, its upload, and getLivingDetectVideo. */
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
    public void recordedFramesKeepTheirLumaAndChromaOrder() {
        module.verifyInit(json("{\"livingType\":2,\"isRecordVideo\":true}"));
        start(token());
        FaceAuthActivity screen = openScreen();
        int size = Device.WIDTH * Device.HEIGHT;
        List<byte[]> encoded = new CopyOnWriteArrayList<>();
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(size * 3 / 2, size * 3 / 2,
                (in, out) -> {
                    byte[] frame = new byte[in.remaining()];
                    in.duplicate().get(frame);
                    encoded.add(frame);
                    out.put(in);
                }));

        // Luma 100, U 50, V 200: the encoder takes NV12, Y then U,V pairs.
        byte[] y = new byte[size];
        Arrays.fill(y, (byte) 100);
        Device.camera(screen).onFrame(new Device.YuvImage(Device.WIDTH, Device.HEIGHT,
                new Device.YuvPlane(ByteBuffer.wrap(y), Device.WIDTH, 1),
                new Device.YuvPlane(filled(size / 2, 50), Device.WIDTH, 2),
                new Device.YuvPlane(filled(size / 2, 200), Device.WIDTH, 2)));
        assertTrue(Device.idleUntil(() -> !encoded.isEmpty(), 5000));

        byte[] frame = encoded.get(0);
        assertEquals(size * 3 / 2, frame.length);
        for (int i = 0; i < size; i++) {
            assertEquals("luma " + i, 100, frame[i]);
        }
        for (int i = size; i < frame.length; i += 2) {
            assertEquals("U " + i, 50, frame[i]);
            assertEquals("V " + i, 200, frame[i + 1] & 0xFF);
        }
    }

    private static ByteBuffer filled(int length, int value) {
        byte[] plane = new byte[length];
        Arrays.fill(plane, (byte) value);
        return ByteBuffer.wrap(plane);
    }

    @Test
    public void getLivingDetectVideoErrorAnswers() {
        JSONObject beforeInit = module.getLivingDetectVideo(json("{\"token\":\"t\"}"));
        assertEquals("ELD_FAILED", beforeInit.getString("code"));

        module.verifyInit(json("{\"livingType\":2}"));
        JSONObject noToken = module.getLivingDetectVideo(json("{}"));
        assertEquals("ELD_PARAME_ERROR", noToken.getString("code"));
        assertEquals("传入token为空", noToken.getString("msg"));
        JSONObject noVideo = module.getLivingDetectVideo(json("{\"token\":\"t\"}"));
        assertEquals("ELD_FAILED", noVideo.getString("code"));
        assertEquals("获取失败", noVideo.getString("msg"));
    }
}
