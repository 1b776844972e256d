/*
 * A circular camera preview widget. The two-argument constructor inflates the layout and looks up
 * the preview, mask, progress ring, face outline and spinner. initCamera then resizes these views,
 * creates the animators, checks that the camera is available, and builds and opens a
 * CameraController with this view as its callback. Camera events arrive through the CameraCallback
 * methods and are passed on to the listener given to initCamera. The face-outline and spinner
 * methods use animators created in configureViews, so they depend on initCamera having run first.
 */
package com.valmeza.livingdetection.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.hardware.camera2.CameraDevice;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valmeza.livingdetection.camera.CameraCallback;
import com.valmeza.livingdetection.camera.CameraController;
import com.valmeza.livingdetection.util.MyLog;
import com.zenletra.esfaceauth.R;

/**
 * 自定义相机 View，将相机容纳进来，
 * 与用户交互只需要通过这个类就可以了
 */
@RequiresApi(api = 21)
public class CameraView extends RelativeLayout implements CameraCallback {

    /**
     * Used for the availability check and the CameraController builder; only the two-argument
     * constructor sets it.
     */
    private Context context;
    /* 正方形预览布局 */
    private RoundTextureView preview;
    /* 进度条布局 */
    private CircularProgressView progressView;
    /* 遮罩层布局 */
    private RoundMaskView maskView;
    /* 人脸轮廓布局 */
    private ImageView faceOutline;
    /* ui图层上负责转圈的layer */
    private XCRoundImageView waitProgress;
    /* 相机 */
    private CameraController camera;

    /**
     * Result of initCamera: NO_CAMERA when the availability check says no, FAIL when any exception
     * is thrown during setup, and SUCCESS otherwise.
     */
    public enum InitResult {
        /* 初始化成功 */
        SUCCESS,
        /* 相机打开失败 */
        FAIL,
        /* 相机不可用 */
        NO_CAMERA
    }

    /* 是否已经打开 */
    private boolean opened;

    private ObjectAnimator fadeInAnimator;
    private ObjectAnimator fadeOutAnimator;
    private ObjectAnimator rotateAnimator;

    /**
     * Stays null until initCamera gets past the availability check, so the forwarding callbacks
     * drop events before then.
     */
    private CameraCallback listener;
    /**
     * Starts true, so the first showFaceOutline call returns at once and only hideFaceOutline can
     * change the flag first.
     */
    private boolean outlineVisible = true;
    private CircularProgressView progressBar;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        //加载布局
        LayoutInflater.from(context).inflate(R.layout.camera_view_layout, this);

        preview = (RoundTextureView) findViewById(R.id.texture_preview);
        progressView = (CircularProgressView) findViewById(R.id.m_CircularProgressView);
        maskView = (RoundMaskView) findViewById(R.id.m_roundMaskView);
        faceOutline = (ImageView) findViewById(R.id.face_outline_mask);
        waitProgress = (XCRoundImageView) findViewById(R.id.wait_progress);
        // Looked up with the same id as progressView, so setProgress and configureViews act on the
        // same view.
        progressBar = (CircularProgressView) findViewById(R.id.m_CircularProgressView);
    }

    private void configureViews() {
        //根据布局重新设置布局

        //重新布局预览框
        ViewGroup.LayoutParams lp = preview.getLayoutParams();
        // Shrinks the preview to two thirds of its current width, for example 900 px to 600 px.
        // getWidth is 0 before layout, and each further call shrinks the preview again (600 px to
        // 400 px).
        int w = 2 * preview.getWidth() / 3;  //获取预览框宽度
        lp.width = w;
        lp.height = w;

        // One LayoutParams object is shared by the preview, mask, progress ring, face outline and
        // spinner, so all of them get the same w x w size.
        preview.setLayoutParams(lp);
        maskView.setLayoutParams(lp);
        progressView.setLayoutParams(lp);

        //重新构建mask的形状
        maskView.rebuildMask();
        // Half the width as the corner radius turns the square outline into a circle;
        // refreshOutline applies it.
        preview.setRadius(w / 2);
        preview.refreshOutline();//刷新圆形轮廓

        faceOutline.setLayoutParams(lp);
        waitProgress.setLayoutParams(lp);
        waitProgress.refreshOutline();

        //显示或隐藏人脸轮廓提示
        fadeInAnimator = ObjectAnimator.ofFloat(faceOutline, "alpha", 0f, 1f);
        fadeOutAnimator = ObjectAnimator.ofFloat(faceOutline, "alpha", 1f, 0f);
        fadeInAnimator.setDuration(500);
        fadeOutAnimator.setDuration(500);

        /* 加载中的进度条 */
        rotateAnimator = ObjectAnimator.ofFloat(waitProgress, "rotation", 0f, 360.0f);
        // A linear interpolator with infinite repeats gives a steady spin of one full turn per
        // second.
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.setDuration(1000);
    }

    /**
     * 初始化相机
     */
    public InitResult initCamera(String cameraID, CameraCallback listener, int rotation) {
        MyLog.debug("CameraView initCamera");
        // configureViews is inside the try, so an exception while resizing or building the
        // animators also returns FAIL.
        try {
            configureViews();  //重新布局 预览框，遮罩层，进度条，人脸轮廓，加载条

            boolean cameraCanUse = CameraController.isCameraAvailable(context, cameraID); //检查相机是否可用
            MyLog.debug("cameraCanUse ： " + cameraCanUse);
            if (!cameraCanUse) {  //如果相机不可用
                return InitResult.NO_CAMERA;
            }

            this.listener = listener;
            // Both values are the w set in configureViews, so the requested preview size is always
            // square.
            int width = preview.getLayoutParams().width;
            int height = preview.getLayoutParams().height;
            camera = new CameraController.Builder()  //打开相机之前，先进行相关参数设置
                    .setListener(this)
                    .setCameraId(cameraID)
                    .setContext(context)
                    .setPreview(preview)
                    .setPreviewSize(new Point(width, height))
                    .setOrientation(rotation)
                    .build();
            MyLog.debug("即将打开摄像头");
            camera.open();
            // Set only after open() returns without throwing; FAIL and NO_CAMERA leave it false.
            opened = true;
        } catch (Exception e) {
            return InitResult.FAIL;
        }
        return InitResult.SUCCESS;
    }

    public void setProgress(int progress, int durationTime) {
        progressBar.setProgress(progress, durationTime);
    }

    /**
     * Forwards the opened device, its chosen size, orientation and mirroring to the listener
     * unchanged.
     */
    @Override
    public void onCameraOpened(CameraDevice camera, String cameraId, Size optimalSize, int displayOrientation, boolean isMirrored) {
        if (listener != null) {
            listener.onCameraOpened(camera, cameraId, optimalSize, displayOrientation, isMirrored);
        }
    }

    @Override
    public void onCameraClosed() {
        if (listener != null) {
            listener.onCameraClosed();
        }
    }

    @Override
    public void onError(Exception exception) {
        if (listener != null) {
            listener.onError(exception);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, int width, int height) {
        if (listener != null) {
            listener.onPreviewFrame(data, width, height);
        }
    }

    /**
     * Closes the controller but keeps it, so startCamera can reopen it with the same settings;
     * both methods do nothing before initCamera has built a controller.
     */
    public void stopCamera() {
        if (camera != null) {
            camera.close();
        }
    }

    public void startCamera() {
        if (camera != null) {
            camera.open();
        }
    }

    /**
     * 淡入显示人脸轮廓，已显示时不做处理
     */
    public void showFaceOutline() {
        // The flag is checked and changed on the calling thread, while the animation work is
        // posted to faceOutline's UI queue.
        if (outlineVisible) {
            return;
        }

        outlineVisible = true;
        faceOutline.post(new Runnable() {
            @Override
            public void run() {
                if (fadeInAnimator.isRunning()) {
                    return;
                }
                // Ending the opposite fade first jumps it to its final alpha, so the two animators
                // never run on alpha at the same time.
                fadeOutAnimator.end();
                fadeInAnimator.start();
            }
        });
    }

    public void hideFaceOutline() {
        if (!outlineVisible) {
            return;
        }

        outlineVisible = false;
        faceOutline.post(new Runnable() {
            @Override
            public void run() {
                if (fadeOutAnimator.isRunning()) {
                    return;
                }
                fadeInAnimator.end();
                fadeOutAnimator.start();
            }
        });
    }

    /**
     * 显示转圈加载样式
     */
    public void showWaitProgress() {
        // Posted so the view change and the animator start run on the UI thread even when the
        // caller is on a camera thread.
        waitProgress.post(new Runnable() {
            @Override
            public void run() {
                waitProgress.setVisibility(VISIBLE);
                rotateAnimator.start();
            }
        });
    }
}
