/*
 * Plays the phone's side of a face-auth run under Robolectric, all through static methods. Setup
 * calls (grant or deny, addCamera) shadow the permissions, camera list, H.264 encoder and
 * microphone before the screen exists. launchStartedActivity then builds the activity from the
 * intent the module sent, answerPermissionRequest answers its dialog, and surfaceReady fires
 * CameraHelper's surface listener so the camera opens. frame and feedUntil build YUV_420_888
 * images and pass them straight to CameraHelper.onFrame, bypassing ImageReader. Every step ends
 * with idle(), because CameraHelper's handler and the activity both post their work to the main
 * looper.
 */
package com.valmeza.livingdetection.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.TextureView;

import com.valmeza.livingdetection.activity.FaceAuthActivity;
import com.valmeza.livingdetection.camera.CameraHelper;
import com.zenletra.esfaceauth.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part under Robolectric: permissions, a camera, the preview surface and the
 * frames the camera would deliver, handed to CameraHelper's own frame callback.
 */
public final class Device {
    /**
     * 640x480 matches CameraHelper's preferred preview size; it sizes the encoder buffers, the
     * reported surface and every frame built here.
     */
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;

    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    public static void deny(String... permissions) {
        shadowOf(app()).denyPermissions(permissions);
    }

    /**
     * Adds a camera with this id, once; id "1" faces the user. The device also gets an H.264
     * encoder whose buffers take whole frames, and a microphone that delivers silence at its real
     * rate (44.1 kHz mono, 16 bit).
     */
    public static void addCamera(String id) {
        // Input and output buffers each hold one 4:2:0 frame, 640*480*3/2 = 460800 bytes, and the
        // codec copies input to output unchanged.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
                WIDTH * HEIGHT * 3 / 2, WIDTH * HEIGHT * 3 / 2, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Sleeps as long as real capture would: 44100 samples/s times 2 bytes is 88200
                // bytes/s, so a 4096-byte read waits 4096*1000/88200 = 46 ms.
                sleep(sizeInBytes * 1000L / 88200);
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
                return sizeInBytes;
            }
        });
        CameraManager manager = (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
        // A camera the system already lists is not added twice; the encoder and audio source above
        // are still set on every call.
        if (CameraHelper.isCameraCanUse(app(), id)) {
            return;
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING,
                "1".equals(id) ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);
        // With display rotation 0, CameraHelper turns both into 90 degrees: back (90-0+360)%360 =
        // 90, front (360-(270+0)%360)%360 = 90.
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, "1".equals(id) ? 270 : 90);
        shadowOf(manager).addCamera(id, characteristics);
    }

    /** Launches the activity the module asked the system to start, and lays it out. */
    public static ActivityController<FaceAuthActivity> launchStartedActivity() {
        // Takes the intent off Robolectric's queue of started activities, so each started intent
        // is launched at most once; null means nothing was started.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        ActivityController<FaceAuthActivity> controller = Robolectric.buildActivity(FaceAuthActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** The user answers the screen's last permission request; returns the permissions asked, or null. */
    public static String[] answerPermissionRequest(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return null;
        }
        // Every requested permission gets the same answer, one result per name.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
        return request.requestedPermissions;
    }

    /** The preview surface becomes available, so the camera opens. */
    public static void surfaceReady(FaceAuthActivity activity) {
        TextureView preview = activity.findViewById(R.id.texture_preview);
        // CameraHelper.start() installs this listener; while it is null the helper has not been
        // started and no camera opens.
        TextureView.SurfaceTextureListener listener = preview.getSurfaceTextureListener();
        if (listener != null) {
            listener.onSurfaceTextureAvailable(new SurfaceTexture(0), WIDTH, HEIGHT);
        }
        idle();
    }

    public static CameraHelper camera(FaceAuthActivity activity) {
        // Two reflective hops, from the activity to its mCameraView and from that object to its
        // mCameraHelper; a missing field throws IllegalStateException.
        Object cameraView = field(activity, "mCameraView");
        return (CameraHelper) field(cameraView, "mCameraHelper");
    }

    /** Hands one frame of even brightness luma (0..255), varied by seed, to the camera helper. */
    public static void frame(CameraHelper camera, int luma, int seed) {
        Image image = frameImage(WIDTH, HEIGHT, luma, seed);
        camera.onFrame(image);
        image.close();
    }

    /**
     * Feeds frames every spacingMs until done says so or timeoutMs passes, running the main looper
     * between frames. Returns whether done became true.
     */
    public static boolean feedUntil(CameraHelper camera, int luma, long spacingMs, long timeoutMs, BooleanSupplier done) {
        // Wall-clock deadline: the looper only advances through idle() inside the loop, not by
        // time passing.
        long end = System.currentTimeMillis() + timeoutMs;
        int seed = 0;
        while (System.currentTimeMillis() < end) {
            // Runs posted callbacks before checking, so an answer delivered by the previous frame
            // is seen before the next frame is sent.
            idle();
            if (done.getAsBoolean()) {
                return true;
            }
            frame(camera, luma, seed++);
            sleep(spacingMs);
        }
        // One last drain after the deadline catches an answer posted by the final frame.
        idle();
        return done.getAsBoolean();
    }

    /** Runs the main looper until the condition holds or timeoutMs passes. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) {
                return true;
            }
            sleep(10);
        }
        return false;
    }

    public static void idle() {
        // Runs every task on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared; the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }

    public static Object field(Object target, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses.
            java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A YUV_420_888 frame: a full Y plane and interleaved chroma, as cameras often give. */
    static Image frameImage(int width, int height, int luma, int seed) {
        byte[] y = new byte[width * height];
        // Each value is luma plus ((i*31 + seed*17) % 9) - 4, so it stays within luma±4 and is
        // clamped to 0..255: luma 128 with seed 0 gives 124 at i=0 and 128 at i=1.
        for (int i = 0; i < y.length; i++) {
            // Even brightness with a little texture that changes with the seed.
            y[i] = (byte) Math.max(0, Math.min(255, luma + ((i * 31 + seed * 17) % 9) - 4));
        }
        // One interleaved V,U buffer; each chroma plane sees it less one byte, as on a device.
        ByteBuffer vu = ByteBuffer.allocateDirect(width * height / 2);
        // vu holds width*height/2 = 153600 bytes of 128, neutral chroma; the loop fills it through
        // the buffer's own position.
        while (vu.hasRemaining()) {
            vu.put((byte) 128);
        }
        // V covers bytes 0..153597 and U bytes 1..153599, each 153599 long; with pixel stride 2, V
        // reads even offsets of vu and U odd ones, and the last chroma index needed, 239*640 +
        // 319*2 = 153598, lies inside both.
        ByteBuffer v = ((ByteBuffer) vu.duplicate().position(0).limit(vu.capacity() - 1)).slice();
        ByteBuffer u = ((ByteBuffer) vu.duplicate().position(1)).slice();
        // Plane order is Y, U, V, since CameraHelper.yuv420ToNv21 reads planes[1] as U and
        // planes[2] as V.
        return new YuvImage(width, height, new YuvPlane(ByteBuffer.wrap(y), width, 1),
                new YuvPlane(u, width, 2), new YuvPlane(v, width, 2));
    }

    /** A YUV_420_888 camera image made of the given Y, U and V planes. */
    public static final class YuvImage extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;

        public YuvImage(int width, int height, Plane... planes) {
            this.width = width;
            this.height = height;
            this.planes = planes;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return System.nanoTime();
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }

    public static final class YuvPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        public YuvPlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            // A duplicate per call gives each reader its own position and limit over the same
            // bytes.
            return buffer.duplicate();
        }
    }
}
