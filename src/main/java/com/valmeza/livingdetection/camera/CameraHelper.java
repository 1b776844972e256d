/*
 * Drives one camera2 device from start() to stop(): start() waits for the TextureView's surface,
 * and openCamera reads orientation, facing and a preview size, then opens the device.
 * createCaptureSession sends one repeating request to both the preview surface and a YUV
 * ImageReader. Each frame goes through onFrame, which converts it to NV21, offers it to
 * recordFrame and then to the listener. A generation counter, bumped by every open and every
 * close, lets callbacks from an abandoned open close what they got and return. Recording state
 * lives under mRecordLock plus the static isFileFinished; startRecording runs once a session is
 * configured, and finishRecording on every stop or failure.
 */
package com.valmeza.livingdetection.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.EsVideoManager;
import com.valmeza.livingdetection.util.MyLog;
import com.valmeza.livingdetection.videorecorder.AudioEncoder;
import com.valmeza.livingdetection.videorecorder.EncoderParams;
import com.valmeza.livingdetection.videorecorder.MediaUtil;
import com.valmeza.livingdetection.videorecorder.VideoEncoder;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * camera2 helper: opens one camera, shows its preview on a TextureView and turns every frame into
 * NV21 for CameraListener.onImageData. When EsLivingDetectionManager.s_isOpenVideoRecorder is set,
 * the frames (and the microphone, when allowed) are also recorded to the token's video file.
 * <p>
 * Camera callbacks run on the main thread. start() after stop() opens the camera again.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class CameraHelper implements ImageReader.OnImageAvailableListener {

    /**
     * False while a recording is being written, true otherwise. FileUploadUtil waits for it
     * before uploading the video.
     */
    public static volatile boolean isFileFinished = true;

    /**
     * Target for choosePreviewSize, and its fallback when the camera lists no YUV sizes.
     */
    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;
    /**
     * The reader holds at most two frames; onImageAvailable closes each one so slots free up.
     */
    private static final int MAX_IMAGES = 2;

    private final Context mContext;
    private final CameraListener mCameraListener;
    private final String mSpecificCameraId;
    private final TextureView mTextureView;
    /**
     * A Surface.ROTATION_* value, read only by openCamera when it computes mDisplayOrientation.
     */
    private final int mRotation;
    // Main looper: camera, session and frame callbacks arrive in order on the UI thread.
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Per-open state: set by openCamera and createCaptureSession, cleared by closeCamera.
     */
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    /**
     * Kept so resumePreview can restart the same request; null until a session is configured.
     */
    private CaptureRequest mPreviewRequest;
    private ImageReader mImageReader;
    private SurfaceTexture mSurfaceTexture;
    private Surface mPreviewSurface;
    private Size mPreviewSize;
    private int mDisplayOrientation;
    /**
     * True for a front lens; it flips the orientation formula and picks the encoder's rotation
     * mode.
     */
    private boolean mIsMirror;

    private boolean mIsStarted = false;     // start() 之后、stop() 之前
    private boolean mIsOpening = false;     // openCamera 已调用，尚未回调
    private int mOpenGeneration = 0;        // callbacks of an earlier open are ignored
    /**
     * Unlike the other flags it is volatile, so a write from another thread is seen by the next
     * onFrame on the main thread.
     */
    private volatile boolean mIsPaused = false;

    // 录像状态，由 mRecordLock 保护
    private final Object mRecordLock = new Object();
    private boolean mIsRecording = false;
    private boolean mIsVideoEncoderStarted = false;
    /**
     * Size the encoder was set up with from the first recorded frame; frames of another size are
     * not recorded.
     */
    private int mEncodeWidth;
    private int mEncodeHeight;

    private CameraHelper(Builder builder) {
        mContext = builder.context;
        mCameraListener = builder.cameraListener;
        mSpecificCameraId = builder.specificCameraId;
        mTextureView = builder.previewDisplayView;
        mRotation = builder.rotation;
    }

    /**
     * True when the system lists the camera id. Any error gives false.
     */
    public static boolean isCameraCanUse(Context context, String cameraId) {
        try {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (cameraManager == null || cameraId == null) {
                return false;
            }
            // Only list membership is tested: permission, and whether the device can actually be
            // opened, are not.
            return Arrays.asList(cameraManager.getCameraIdList()).contains(cameraId);
        } catch (Exception e) {
            MyLog.error("isCameraCanUse error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Opens the camera once the TextureView has its surface. Does nothing while already started.
     */
    public void start() {
        // A second start() while started is ignored; stop() and failures clear mIsStarted, so a
        // later call opens again.
        if (mIsStarted) {
            return;
        }
        mIsStarted = true;
        // Installed on every start, so a surface created later, or destroyed, reaches this helper.
        mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
        // Three cases: the view's surface is ready now, a surface seen earlier by the listener is
        // still kept, or neither and the listener opens the camera later.
        if (mTextureView.isAvailable() && mTextureView.getSurfaceTexture() != null) {
            openCamera(mTextureView.getSurfaceTexture());
        } else if (mSurfaceTexture != null) {
            // The surface reported earlier through the listener is still alive.
            openCamera(mSurfaceTexture);
        }
        // Otherwise onSurfaceTextureAvailable opens it.
    }

    /**
     * Finishes a running recording, closes the camera and reports onCameraClosed.
     */
    public void stop() {
        // Taken before closeCamera clears the fields: onCameraClosed is reported only if a device
        // was open or an open was pending, so stopping an idle helper reports nothing.
        boolean wasOpen = mCameraDevice != null || mIsOpening;
        mIsStarted = false;
        finishRecording();
        closeCamera();
        if (wasOpen && mCameraListener != null) {
            mCameraListener.onCameraClosed();
        }
    }

    /**
     * Stops the repeating preview request and drops frames until resumePreview().
     */
    public void pausePreview() {
        // Flag first: frames already queued are dropped by onFrame even when stopRepeating fails.
        mIsPaused = true;
        // Without a session only the flag is set; onConfigured then skips the repeating request.
        if (mCaptureSession != null) {
            try {
                mCaptureSession.stopRepeating();
            } catch (Exception e) {
                MyLog.error("pausePreview error: " + e.getMessage());
            }
        }
    }

    /**
     * Restarts the repeating preview request and accepts frames again.
     */
    public void resumePreview() {
        mIsPaused = false;
        // Before onConfigured there is no request; onConfigured starts it itself because the flag
        // is now clear.
        if (mCaptureSession != null && mPreviewRequest != null) {
            try {
                mCaptureSession.setRepeatingRequest(mPreviewRequest, null, mHandler);
            } catch (Exception e) {
                MyLog.error("resumePreview error: " + e.getMessage());
            }
        }
    }

    private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
            // Keep this one: TextureView.getSurfaceTexture() is not always set at this point.
            mSurfaceTexture = surface;
            // Opens only when started, with no device and no open in flight, so a repeated
            // available callback does not open twice.
            if (mIsStarted && mCameraDevice == null && !mIsOpening) {
                openCamera(surface);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            // The preview target is gone: close the camera; start() opens it again.
            if (surface == mSurfaceTexture) {
                if (mIsStarted) {
                    stop();
                }
                mSurfaceTexture = null;
            }
            // True lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
        }
    };

    private void openCamera(SurfaceTexture surfaceTexture) {
        mSurfaceTexture = surfaceTexture;
        // Each open gets a new number; its callbacks compare against it and give up once a later
        // open or a close has bumped it.
        final int generation = ++mOpenGeneration;
        try {
            CameraManager cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            // An unknown id throws IllegalArgumentException here, caught below and reported
            // through onCameraFailed.
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(mSpecificCameraId);

            Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            mIsMirror = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
            // Example: back sensor 90 with ROTATION_0 gives 90; front sensor 270 with ROTATION_0
            // gives 360 - 270 = 90.
            mDisplayOrientation = getDisplayOrientation(sensorOrientation == null ? 0 : sensorOrientation, mIsMirror, mRotation);
            mPreviewSize = choosePreviewSize(characteristics);
            MyLog.debug("CameraHelper previewSize=" + mPreviewSize + ", displayOrientation=" + mDisplayOrientation);

            // The reader takes frames at the preview size, so onFrame sees the chosen size.
            mImageReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(),
                    ImageFormat.YUV_420_888, MAX_IMAGES);
            mImageReader.setOnImageAvailableListener(this, mHandler);

            // Set just before the request: stop() during the wait then counts the camera as open,
            // and the surface listener does not open a second time.
            mIsOpening = true;
            cameraManager.openCamera(mSpecificCameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    // A device that arrives after stop() or after a newer open is closed at once;
                    // closeCamera already reset mIsOpening.
                    if (generation != mOpenGeneration || !mIsStarted) {
                        // stop() came first
                        camera.close();
                        return;
                    }
                    mIsOpening = false;
                    mCameraDevice = camera;
                    createCaptureSession(generation);
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    // Only the current open reports failure; a stale device is just closed.
                    camera.close();
                    if (generation == mOpenGeneration) {
                        onCameraFailed(new Exception("camera " + mSpecificCameraId + " disconnected"));
                    }
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    camera.close();
                    if (generation == mOpenGeneration) {
                        onCameraFailed(new Exception("camera " + mSpecificCameraId + " error: " + error));
                    }
                }
            }, mHandler);
        } catch (CameraAccessException | RuntimeException e) {
            // RuntimeException: for example SecurityException without the permission, or
            // IllegalArgumentException for an unknown id.
            onCameraFailed(e);
        }
    }

    private void createCaptureSession(final int generation) {
        try {
            // The preview buffers take the preview size, not the view's size.
            mSurfaceTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            mPreviewSurface = new Surface(mSurfaceTexture);
            Surface readerSurface = mImageReader.getSurface();

            // One request targets both surfaces, so the screen and the reader receive the same
            // frames.
            final CaptureRequest.Builder requestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(mPreviewSurface);
            requestBuilder.addTarget(readerSurface);

            mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface, readerSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            // A session configured after a close or a newer open is closed instead
                            // of kept.
                            if (generation != mOpenGeneration || mCameraDevice == null) {
                                session.close();
                                return;
                            }
                            mCaptureSession = session;
                            mPreviewRequest = requestBuilder.build();
                            try {
                                // If pausePreview ran while configuring, the request is kept but
                                // not started; resumePreview starts it.
                                if (!mIsPaused) {
                                    session.setRepeatingRequest(mPreviewRequest, null, mHandler);
                                }
                            } catch (CameraAccessException | RuntimeException e) {
                                onCameraFailed(e);
                                return;
                            }
                            // Recording begins only once the preview request is running, and
                            // before onCameraOpened is reported.
                            startRecording();
                            if (mCameraListener != null) {
                                mCameraListener.onCameraOpened(mCameraDevice, mSpecificCameraId, mPreviewSize, mDisplayOrientation, mIsMirror);
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            if (generation == mOpenGeneration) {
                                onCameraFailed(new Exception("camera " + mSpecificCameraId + " session configure failed"));
                            }
                        }
                    }, mHandler);
        } catch (CameraAccessException | RuntimeException e) {
            onCameraFailed(e);
        }
    }

    /**
     * Closes everything and reports the error. start() may be called again afterwards.
     */
    private void onCameraFailed(Exception e) {
        MyLog.error("CameraHelper camera error: " + e.getMessage());
        // Clearing mIsStarted lets a later start() open again; the listener gets onCameraError,
        // not onCameraClosed.
        mIsStarted = false;
        finishRecording();
        closeCamera();
        if (mCameraListener != null) {
            mCameraListener.onCameraError(e);
        }
    }

    private void closeCamera() {
        // Bumping the generation makes every pending open or session callback discard its result.
        mOpenGeneration++;
        mIsOpening = false;
        if (mCaptureSession != null) {
            try {
                mCaptureSession.close();
            } catch (Exception e) {
                MyLog.error("close session error: " + e.getMessage());
            }
            mCaptureSession = null;
        }
        mPreviewRequest = null;
        if (mCameraDevice != null) {
            try {
                mCameraDevice.close();
            } catch (Exception e) {
                MyLog.error("close camera error: " + e.getMessage());
            }
            mCameraDevice = null;
        }
        if (mImageReader != null) {
            // The listener is removed before close so no frame callback reaches a closed reader.
            mImageReader.setOnImageAvailableListener(null, null);
            mImageReader.close();
            mImageReader = null;
        }
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
    }

    /**
     * Degrees the frames turn clockwise to look upright, from the sensor orientation, the facing
     * and the display rotation (Surface.ROTATION_*). A front camera's image is mirrored, so its
     * angle is counted the other way.
     */
    private static int getDisplayOrientation(int sensorOrientation, boolean isFront, int rotation) {
        int degrees;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            // Any value that is not a known rotation counts as 0.
            case Surface.ROTATION_0:
            default:
                degrees = 0;
                break;
        }
        // Example with ROTATION_90: back sensor 90 gives (90 - 90 + 360) % 360 = 0; front sensor
        // 270 gives (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0.
        if (isFront) {
            int result = (sensorOrientation + degrees) % 360;
            return (360 - result) % 360;
        }
        return (sensorOrientation - degrees + 360) % 360;
    }

    /**
     * The YUV_420_888 output size closest to 640x480; 640x480 when the camera lists none.
     */
    private static Size choosePreviewSize(CameraCharacteristics characteristics) {
        Size best = null;
        try {
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888);
            if (sizes != null) {
                int bestDistance = Integer.MAX_VALUE;
                for (Size size : sizes) {
                    // Distance is |dw| + |dh|: 720x480 scores 80 and 640x360 scores 120, so
                    // 720x480 wins; with strict < an equal score keeps the size listed first.
                    int distance = Math.abs(size.getWidth() - DEFAULT_WIDTH) + Math.abs(size.getHeight() - DEFAULT_HEIGHT);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = size;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure falls through to the 640x480 fallback.
            MyLog.error("choosePreviewSize error: " + e.getMessage());
        }
        return best != null ? best : new Size(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image;
        try {
            // acquireLatestImage skips to the newest frame, dropping older ones still waiting in
            // the reader.
            image = reader.acquireLatestImage();
        } catch (Exception e) {
            MyLog.error("acquireLatestImage error: " + e.getMessage());
            return;
        }
        if (image == null) {
            return;
        }
        try {
            onFrame(image);
        } finally {
            // Closed in every case so the reader's two slots are freed; acquiring fails once both
            // are held.
            image.close();
        }
    }

    /**
     * One YUV_420_888 frame: dropped while paused; otherwise turned into NV21, recorded when a
     * recording runs and passed to onImageData. The caller keeps and closes the image.
     */
    public void onFrame(Image image) {
        // Also the entry point for images that do not come from the reader; the null check covers
        // those.
        if (mIsPaused || image == null) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] nv21;
        try {
            // A conversion error drops just this frame.
            nv21 = yuv420ToNv21(image);
        } catch (Exception e) {
            MyLog.error("yuv420ToNv21 error: " + e.getMessage());
            return;
        }
        if (nv21 == null) {
            return;
        }
        recordFrame(nv21, width, height);
        if (mCameraListener != null) {
            mCameraListener.onImageData(nv21, width, height);
        }
    }

    /**
     * YUV_420_888 to NV21 (Y plane, then V and U interleaved), reading each plane with its own row
     * and pixel stride. A plane buffer that ends early (some devices cut the last row short) gives
     * 0 for missing luma and 128 (no colour) for missing chroma.
     */
    private static byte[] yuv420ToNv21(Image image) {
        // Fewer than three planes cannot be YUV_420_888; the frame is dropped with a log.
        Image.Plane[] planes = image.getPlanes();
        if (planes == null || planes.length < 3) {
            MyLog.error("不是 YUV_420_888 图像, format=" + image.getFormat());
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // Odd sizes round up: 641x481 has 321x241 chroma samples.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        // 640x480 gives 307200 + 320*240*2 = 460800 bytes, width*height*3/2.
        byte[] nv21 = new byte[width * height + chromaWidth * chromaHeight * 2];

        // Y
        Image.Plane yPlane = planes[0];
        ByteBuffer yBuffer = yPlane.getBuffer().duplicate();
        int yLimit = yBuffer.limit();
        int yRowStride = yPlane.getRowStride();
        int yPixelStride = yPlane.getPixelStride();
        int out = 0;
        for (int row = 0; row < height; row++) {
            int rowStart = row * yRowStride;
            // Fast path: packed pixels and a whole row inside the buffer allow a bulk copy;
            // otherwise each byte is read by absolute index, which leaves the position alone.
            if (yPixelStride == 1 && rowStart + width <= yLimit) {
                yBuffer.position(rowStart);
                yBuffer.get(nv21, out, width);
                out += width;
            } else {
                for (int col = 0; col < width; col++) {
                    int index = rowStart + col * yPixelStride;
                    nv21[out++] = index < yLimit ? yBuffer.get(index) : 0;
                }
            }
        }

        // V, U
        Image.Plane uPlane = planes[1];
        Image.Plane vPlane = planes[2];
        ByteBuffer uBuffer = uPlane.getBuffer().duplicate();
        ByteBuffer vBuffer = vPlane.getBuffer().duplicate();
        int uLimit = uBuffer.limit();
        int vLimit = vBuffer.limit();
        int uRowStride = uPlane.getRowStride();
        int uPixelStride = uPlane.getPixelStride();
        int vRowStride = vPlane.getRowStride();
        int vPixelStride = vPlane.getPixelStride();
        for (int row = 0; row < chromaHeight; row++) {
            int uRow = row * uRowStride;
            int vRow = row * vRowStride;
            for (int col = 0; col < chromaWidth; col++) {
                int vIndex = vRow + col * vPixelStride;
                int uIndex = uRow + col * uPixelStride;
                // Writing V before U is what makes the chroma NV21 rather than NV12.
                nv21[out++] = vIndex < vLimit ? vBuffer.get(vIndex) : (byte) 128;
                nv21[out++] = uIndex < uLimit ? uBuffer.get(uIndex) : (byte) 128;
            }
        }
        return nv21;
    }

    /**
     * Starts the recording of this camera session when the host asked for video. Errors are
     * logged; the camera keeps running without a recording.
     */
    private void startRecording() {
        // Read when a session is configured, so a change made later takes effect only on the next
        // open.
        if (!EsLivingDetectionManager.s_isOpenVideoRecorder) {
            return;
        }
        synchronized (mRecordLock) {
            if (mIsRecording) {
                return;
            }
            try {
                // 在下次活体检测时删除上次录制的视频
                if (EsLivingDetectionManager.s_isDeleteVideoInNextAuth) {
                    EsVideoManager.RemoveAllLDTVideo(mContext);
                }
                // Cleared before any file is touched, so a waiting uploader does not take a
                // half-written file.
                isFileFinished = false;
                mIsRecording = true;
                mIsVideoEncoderStarted = false;

                // An audio session left from an earlier recording would never add its track to
                // the new muxer, so it is ended first.
                AudioEncoder.getInstance().releaseEncoder();
                // The && short-circuits: without the permission prepare() is never called and the
                // video records without audio.
                boolean audioEnabled = ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED
                        && AudioEncoder.getInstance().prepare();
                MediaUtil mediaUtil = MediaUtil.getDefault();
                // The file path comes from the current token, so the video belongs to this
                // session's token.
                mediaUtil.setPath(EsVideoManager.getLivingDetectVideoPath(mContext, EsLivingDetectionManager.__currentToken));
                // Before any track arrives: with audio the muxer waits for both tracks.
                mediaUtil.setAudioEnabled(audioEnabled);
                mediaUtil.initMuxer();

                // The video encoder takes its size from the first frame (see recordFrame).
                if (audioEnabled) {
                    AudioEncoder.getInstance().startEncodeAacData();
                }
                MyLog.debug("CameraHelper 开始录像, 音频: " + audioEnabled);
            } catch (Throwable e) {
                MyLog.error("CameraHelper 开始录像失败: " + e.getMessage());
                // finishRecording can undo a partial start because mIsRecording is already true;
                // it sets isFileFinished back to true.
                finishRecording();
            }
        }
    }

    /**
     * Encodes one NV21 frame while recording. The first frame sets the encoder up with its size;
     * a frame of another size is skipped.
     */
    private void recordFrame(byte[] nv21, int width, int height) {
        synchronized (mRecordLock) {
            if (!mIsRecording) {
                return;
            }
            try {
                VideoEncoder videoEncoder = VideoEncoder.getInstance();
                if (!mIsVideoEncoderStarted) {
                    // Set up lazily, since the size is known only from the first frame.
                    videoEncoder.setEncoderParams(new EncoderParams(width, height)).StartEncodeH264Data();
                    mEncodeWidth = width;
                    mEncodeHeight = height;
                    mIsVideoEncoderStarted = true;
                } else if (width != mEncodeWidth || height != mEncodeHeight) {
                    MyLog.warn("CameraHelper 帧尺寸变化，跳过录像: " + width + "x" + height);
                    return;
                }
                // 1: front camera, turned left; otherwise turned right
                videoEncoder.encoderH264(nv21, mIsMirror ? 1 : 0);
            } catch (Throwable e) {
                MyLog.error("CameraHelper 录像编码失败: " + e.getMessage());
            }
        }
    }

    /**
     * Stops both encoders, closes the file and sets isFileFinished. Does nothing when no
     * recording runs.
     */
    private void finishRecording() {
        synchronized (mRecordLock) {
            if (!mIsRecording) {
                return;
            }
            // Cleared first, so a second call or a late frame returns at once.
            mIsRecording = false;
            try {
                // Each stage has its own try, so a failing encoder does not keep the muxer from
                // closing, and the finally always sets isFileFinished.
                VideoEncoder videoEncoder = VideoEncoder.getInstance();
                if (mIsVideoEncoderStarted) {
                    // Write what the encoder still holds before it stops.
                    videoEncoder.drainEncoder();
                }
                // Called even when no frame ever started the encoder.
                videoEncoder.stopEncodeH264();
            } catch (Throwable e) {
                MyLog.error("CameraHelper 停止视频编码失败: " + e.getMessage());
            }
            try {
                AudioEncoder.getInstance().stopEncodeAac();
            } catch (Throwable e) {
                MyLog.error("CameraHelper 停止音频编码失败: " + e.getMessage());
            }
            try {
                // The video encoder is released only if a first frame started it; the audio
                // encoder is released in any case.
                if (mIsVideoEncoderStarted) {
                    VideoEncoder.getInstance().releaseEncoder();
                }
                AudioEncoder.getInstance().releaseEncoder();
            } catch (Throwable e) {
                MyLog.error("CameraHelper 释放编码器失败: " + e.getMessage());
            }
            try {
                MediaUtil mediaUtil = MediaUtil.getDefault();
                mediaUtil.stopMuxer();
                mediaUtil.releaseMuxer();
                mediaUtil.release();
            } catch (Throwable e) {
                MyLog.error("CameraHelper 关闭录像文件失败: " + e.getMessage());
            } finally {
                mIsVideoEncoderStarted = false;
                isFileFinished = true;
                MyLog.debug("CameraHelper 录像结束");
            }
        }
    }

    public static final class Builder {
        private Context context;
        private CameraListener cameraListener;
        private String specificCameraId;
        private TextureView previewDisplayView;
        /**
         * Defaults to 0, which is Surface.ROTATION_0.
         */
        private int rotation;

        public Builder() {
        }

        public Builder context(Context val) {
            context = val;
            return this;
        }

        public Builder cameraListener(CameraListener val) {
            cameraListener = val;
            return this;
        }

        public Builder specificCameraId(String val) {
            specificCameraId = val;
            return this;
        }

        public Builder previewOn(TextureView val) {
            previewDisplayView = val;
            return this;
        }

        /**
         * Display rotation, a Surface.ROTATION_* value.
         */
        public Builder rotation(int val) {
            rotation = val;
            return this;
        }

        public CameraHelper build() {
            // Only context and view are required; a null listener is allowed, since every listener
            // call is null-checked.
            if (context == null || previewDisplayView == null) {
                throw new IllegalStateException("CameraHelper needs a context and a TextureView");
            }
            return new CameraHelper(this);
        }
    }
}
