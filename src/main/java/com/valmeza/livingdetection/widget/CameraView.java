/*
 * Hosts the camera preview inside a rounded texture view, with a mask, a face outline, a circular
 * progress ring and a spinning wait image layered over it. initCamera builds and starts a
 * CameraHelper with this view as its listener, and each camera event is forwarded to the caller's
 * listener. onCameraOpened also resizes every layer to the preview's aspect ratio and creates the
 * outline and spinner animators. Because those animators exist only after that resize,
 * showFaceImage, hideFaceImage and showWaitingAni rely on the camera having opened first. pause
 * and continueView pair the preview with the shared audio and video encoders, so recording stops
 * and resumes with it.
 */
package com.valmeza.livingdetection.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.hardware.camera2.CameraDevice;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.valmeza.livingdetection.camera.CameraHelper;
import com.valmeza.livingdetection.camera.CameraListener;
import com.valmeza.livingdetection.util.MyLog;
import com.valmeza.livingdetection.videorecorder.AudioEncoder;
import com.valmeza.livingdetection.videorecorder.MediaUtil;
import com.valmeza.livingdetection.videorecorder.VideoEncoder;
import com.zenletra.esfaceauth.R;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class CameraView extends RelativeLayout implements CameraListener {

    private Context mContext;
    private RoundTextureView mCameraTextureView;
    private RoundMaskView mRoundMaskView;
    private ImageView mFaceOutLineView;

    /**
     * Null until initCamera builds it; start, stop, pause, continueView and ready all check it.
     */
    private CameraHelper mCameraHelper;
    private CameraListener mParentCameraListener;
    private CircularProgressView m_CircularProgressView;
    /**
     * m_CircularProgressView and mCircleProgressView are looked up by the same id, so both refer
     * to one view.
     */
    private CircularProgressView mCircleProgressView;
    public enum OPEN_CAMERA_STATE {
        SUCCESS, FAIL, NO_CAMERA
    }

    /**
     * Starts true, so the outline counts as visible at first; showFaceImage and hideFaceImage flip
     * it before posting, so repeated calls in the same state return early.
     */
    private boolean mIsFaceOutLineShow = true;
    private ObjectAnimator mShowFaceOutlineAni, mHideFaceOutlineAni;
    private ObjectAnimator mShowCircleProgressAni;
    private boolean mIsOpenCamera;
    private XCRoundImageView mWaitProgressImageView;

    public CameraView(@NonNull Context context) {
        super(context);
    }

    public CameraView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.camera_view_layout, this);
        mCameraTextureView = findViewById(R.id.texture_preview);

        mCircleProgressView = findViewById(R.id.m_CircularProgressView);
        mRoundMaskView = findViewById(R.id.m_roundMaskView);
        mFaceOutLineView = findViewById(R.id.face_outline_mask);
        mWaitProgressImageView = findViewById(R.id.wait_progress);
        m_CircularProgressView = findViewById(R.id.m_CircularProgressView);
        // 准备阶段，更改摄像头的高宽
        ViewGroup.LayoutParams layoutParams = mCameraTextureView.getLayoutParams();
        // 高为宽的一半
        float ratioHW = 0.5f;
        // Before the camera opens, the preview is sized from the screen height: a 2400-pixel-tall
        // screen gives 1600 by 800. The params object belongs to the texture view and is edited in
        // place, then passed to the progress and outline views, so all three share it.
        layoutParams.width = getResources().getDisplayMetrics().heightPixels * 2 / 3;
        layoutParams.height = (int) (layoutParams.width * ratioHW);
        mCircleProgressView.setLayoutParams(layoutParams);
        mFaceOutLineView.setLayoutParams(layoutParams);
    }


    /**
     * Receives width and height already swapped for the display orientation, so the ratio matches
     * what is drawn on screen.
     */
    private void adjustViewSize(int cameraWidth, int cameraHeight) {


        ViewGroup parent = (ViewGroup) mCameraTextureView.getParent();
        int w = parent.getWidth();
        ViewGroup.LayoutParams layoutParams = mCameraTextureView.getLayoutParams();
        float ratioHW = cameraHeight / (cameraWidth * 1f);
        // The width is two thirds of the parent's width: a 900-pixel parent and a 640 by 480
        // preview give 600 by 450.
        layoutParams.width = w * 2 / 3;
        layoutParams.height = (int) (layoutParams.width * ratioHW);
        mCameraTextureView.setLayoutParams(layoutParams);
        mRoundMaskView.setLayoutParams(layoutParams);
        mCircleProgressView.setLayoutParams(layoutParams);
        mRoundMaskView.turnRound();

        mFaceOutLineView.setLayoutParams(layoutParams);


        mWaitProgressImageView.setLayoutParams(layoutParams);
        mWaitProgressImageView.turnRound();


        // Both outline animators fade alpha over 500 ms and are rebuilt on every camera open,
        // replacing any earlier pair.
        mShowFaceOutlineAni = ObjectAnimator.ofFloat(mFaceOutLineView, "alpha", 0, 1);
        mHideFaceOutlineAni = ObjectAnimator.ofFloat(mFaceOutLineView, "alpha", 1, 0);
        mShowFaceOutlineAni.setDuration(500);
        mHideFaceOutlineAni.setDuration(500);

        // The waiting spinner makes one full turn per second, linear and repeating without end.
        mShowCircleProgressAni = ObjectAnimator.ofFloat(mWaitProgressImageView, "rotation", 0, 360);
        mShowCircleProgressAni.setInterpolator(new LinearInterpolator());
        mShowCircleProgressAni.setRepeatCount(ValueAnimator.INFINITE);
        mShowCircleProgressAni.setDuration(1000);
    }

    /**
     * Returns NO_CAMERA when the helper reports the id unusable, FAIL if any step throws, and
     * SUCCESS once the helper has started; the caller's listener is stored only on the usable
     * path.
     */
    public OPEN_CAMERA_STATE initCamera(String cameraID, CameraListener cameraListener, int rotation) {
        MyLog.debug("CameraView initCamera");
        try {
            boolean cameraCanUse = CameraHelper.isCameraCanUse(mContext, cameraID);
            MyLog.debug("cameraCanUse ： " + cameraCanUse);
            if (cameraCanUse) {
                mParentCameraListener = cameraListener;
                mCameraHelper = new CameraHelper.Builder().cameraListener(this)
                        .specificCameraId(cameraID)
                        .context(mContext)
                        .previewOn(mCameraTextureView).rotation(rotation).build();
                MyLog.debug("即将打开摄像头");
                mCameraHelper.start();
                mIsOpenCamera = true;
            } else {
                return OPEN_CAMERA_STATE.NO_CAMERA;
            }
        } catch (Exception e) {
            return OPEN_CAMERA_STATE.FAIL;
        }
        return OPEN_CAMERA_STATE.SUCCESS;
    }

    /**
     * Calls straight through on the main thread and otherwise posts the update, since Android
     * views may only be changed from the UI thread.
     */
    public void setProgress(int progress, int durationTime){
        if(Looper.myLooper() == Looper.getMainLooper()){
            m_CircularProgressView.setProgress(progress, durationTime);
            return;
        }
        post(() -> m_CircularProgressView.setProgress(progress, durationTime));

    }

    @Override
    public void onCameraOpened(CameraDevice cameraDevice, String cameraId, Size previewSize, int displayOrientation, boolean isMirror) {
        if (mParentCameraListener != null) {
            mParentCameraListener.onCameraOpened(cameraDevice, cameraId, previewSize, displayOrientation, isMirror);
        }
        // 对预览宽高进行调整
        MyLog.debug("choice Size" + previewSize.getWidth() + "," + previewSize.getHeight());
        // Posted so that the resize runs on the UI thread, after the parent has a laid-out width
        // to read.
        mCameraTextureView.post(() -> {
            // At 0 or 180 degrees the preview keeps its sides; at 90 or 270 they are swapped, so
            // 640 by 480 at 90 degrees is sized as 480 wide by 640 high.
            if (displayOrientation % 180 == 0) {
                CameraView.this.adjustViewSize(previewSize.getWidth(), previewSize.getHeight());
            } else {
                CameraView.this.adjustViewSize(previewSize.getHeight(), previewSize.getWidth());
            }
        });


    }

    @Override
    public void onCameraClosed() {
        if (mParentCameraListener != null) {
            mParentCameraListener.onCameraClosed();
        }
    }

    @Override
    public void onCameraError(Exception e) {
        MyLog.error("打开摄像头失败：" + e.getMessage());
        if (mParentCameraListener != null) {
            mParentCameraListener.onCameraError(e);
        }
    }

    @Override
    public void onImageData(byte[] nv21, int width, int height) {
        // Frames pass straight through; this view does not read them itself.
        if (mParentCameraListener != null) {
            mParentCameraListener.onImageData(nv21, width, height);
        }
    }

    public void stop() {
        if (mCameraHelper != null) {
            mCameraHelper.stop();
        }
    }

    public void start() {
        if (mCameraHelper != null) {
            mCameraHelper.start();
        } else {
            MyLog.info("相机没有初始化，请先初始化相机后执行开始");
        }
    }

    /**
     * Pauses the preview and the video encoder, and the audio encoder only when audio is enabled
     * in MediaUtil; nothing happens before initCamera has built a helper.
     */
    public void pause() {
        if (mCameraHelper != null) {
            mCameraHelper.pausePreview();
            if (MediaUtil.getDefault().isAudioEnabled()) {
                AudioEncoder.getInstance().pauseRecording();
            }
            VideoEncoder.getInstance().pauseRecording();

        }
    }

    /**
     * Mirrors pause, resuming the same pieces under the same conditions.
     */
    public void continueView() {
        if (mCameraHelper != null) {
            mCameraHelper.resumePreview();
            if (MediaUtil.getDefault().isAudioEnabled()) {
                AudioEncoder.getInstance().resumeRecording();
            }
            VideoEncoder.getInstance().resumeRecording();

        }
    }

    public void showFaceImage(){
        if(mIsFaceOutLineShow){
            return;
        }
        mIsFaceOutLineShow = true;
        // The flag changes at once, but the animation is posted to the view's queue; ending the
        // hide animator first drops alpha to 0, from where the fade-in starts.
        mFaceOutLineView.post(new Runnable() {
            @Override
            public void run() {
                if(mShowFaceOutlineAni.isRunning()){
                    return;
                }
                mHideFaceOutlineAni.end();
                mShowFaceOutlineAni.start();
            }
        });

    }

    public void hideFaceImage(){
        if(!mIsFaceOutLineShow){
            return;
        }
        mIsFaceOutLineShow = false;

        mFaceOutLineView.post(new Runnable() {
            @Override
            public void run() {
                if(mHideFaceOutlineAni.isRunning()){
                    return;
                }
                // Ending the show animator jumps alpha to 1, from where the fade-out starts.
                mShowFaceOutlineAni.end();
                mHideFaceOutlineAni.start();
            }
        });

    }

    public void showWaitingAni(){
        // Makes the wait image visible and starts the endless spin on the UI thread.
        post(() -> {
            mWaitProgressImageView.setVisibility(VISIBLE);
            mShowCircleProgressAni.start();

        });

    }

    /**
     * True once initCamera got as far as building a helper, even if starting it then threw or the
     * camera has not opened yet.
     */
    public boolean ready(){
        return null != mCameraHelper;
    }
}
