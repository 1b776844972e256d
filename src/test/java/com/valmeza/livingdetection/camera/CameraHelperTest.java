package com.valmeza.livingdetection.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.hardware.camera2.CameraDevice;
import android.media.Image;
import android.util.Size;
import android.view.TextureView;

import com.valmeza.livingdetection.example.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** The frame callback's rules: YUV_420_888 planes of any stride become NV21; paused frames are dropped. */
@RunWith(RobolectricTestRunner.class)
public class CameraHelperTest {
    private final List<byte[]> frames = new ArrayList<>();

    private CameraHelper helper() {
        return new CameraHelper.Builder().context(RuntimeEnvironment.getApplication())
                .previewOn(new TextureView(RuntimeEnvironment.getApplication())).specificCameraId("1")
                .cameraListener(new CameraListener() {
                    @Override
                    public void onCameraOpened(CameraDevice camera, String cameraId, Size previewSize, int displayOrientation, boolean isMirror) {
                    }

                    @Override
                    public void onCameraClosed() {
                    }

                    @Override
                    public void onCameraError(Exception e) {
                    }

                    @Override
                    public void onImageData(byte[] data, int width, int height) {
                        frames.add(data);
                    }
                }).build();
    }

    @Test
    public void stridedPlanesBecomeNv21() {
        // 4x2 image, rows padded to 6 bytes. Y 1..8; U 20,21; V 30,31.
        ByteBuffer y = ByteBuffer.wrap(new byte[]{1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0});
        Image planar = image(4, 2, y, 6, 1, ByteBuffer.wrap(new byte[]{20, 21}), ByteBuffer.wrap(new byte[]{30, 31}));
        // Semi-planar: one V,U buffer read as two planes with pixel stride 2.
        byte[] vu = {30, 20, 31, 21};
        Image semiPlanar = image(4, 2, y, 6, 2, ByteBuffer.wrap(vu, 1, 3).slice(), ByteBuffer.wrap(vu, 0, 3).slice());
        CameraHelper helper = helper();

        helper.onFrame(planar);
        helper.onFrame(semiPlanar);

        byte[] nv21 = {1, 2, 3, 4, 5, 6, 7, 8, 30, 20, 31, 21};
        assertArrayEquals(nv21, frames.get(0));
        assertArrayEquals(nv21, frames.get(1));
    }

    @Test
    public void pausedPreviewDropsFramesUntilResumed() {
        CameraHelper helper = helper();
        Image image = image(2, 2, ByteBuffer.wrap(new byte[]{1, 2, 3, 4}), 2, 1,
                ByteBuffer.wrap(new byte[]{5}), ByteBuffer.wrap(new byte[]{6}));

        helper.pausePreview();
        helper.onFrame(image);
        assertEquals(0, frames.size());
        helper.resumePreview();
        helper.onFrame(image);
        assertEquals(1, frames.size());
        assertFalse(CameraHelper.isCameraCanUse(RuntimeEnvironment.getApplication(), "7"));
    }

    /** Y with the given row stride; U and V with one pixel stride for both. */
    private static Image image(int width, int height, ByteBuffer y, int yRowStride, int chromaPixelStride, ByteBuffer u, ByteBuffer v) {
        int chromaRowStride = chromaPixelStride == 1 ? width / 2 : width;
        return new Device.YuvImage(width, height, new Device.YuvPlane(y, yRowStride, 1),
                new Device.YuvPlane(u, chromaRowStride, chromaPixelStride), new Device.YuvPlane(v, chromaRowStride, chromaPixelStride));
    }
}
