/*
 * Camera preview widget that inflates a layout with a rounded preview texture, a round mask, a
 * progress ring, a face outline image and a spinning wait image. It opens the camera through
 * CameraHelper and relays the camera callbacks it receives to the listener given to initCamera.
 * When the camera opens, it resizes all layered views on the UI thread to match the preview aspect
 * and builds the fade and spin animators. showFaceImage, hideFaceImage and showWaitingAni use
 * those animators, so they need the camera to have opened first.
 */
package com.valmeza.livingdetection.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.hardware.camera2.CameraDevice;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

import com.valmeza.livingdetection.camera.CameraHelper;
import com.valmeza.livingdetection.camera.CameraListener;
import com.valmeza.livingdetection.util.MyLog;
import com.zenletra.esfaceauth.R;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class CameraView extends RelativeLayout implements CameraListener {

    private RoundTextureView mCameraTextureView;
    private CircularProgressView mCircleProgressView;
    private RoundMaskView mRoundMaskView;
    private ImageView mFaceOutLineView;
    private XCRoundImageView mWaitProgressImageView;

    private Context mContext;
    private CameraHelper mCameraHelper;

    private boolean mIsOpenCamera;
    private CircularProgressView m_CircularProgressView;

    /**
     * Receives the relayed callbacks; it stays null until initCamera passes the camera check.
     */
    private CameraListener mParentCameraListener;

    /**
     * Only the constructor that takes attributes inflates the layout; with this one the child view
     * fields stay null.
     */
    public CameraView(Context context) {
        super(context);
    }

    public enum OPEN_CAMERA_STATE {
        SUCCESS,
        FAIL,
        NO_CAMERA,
    }

    /**
     * Starts true, so the first showFaceImage does nothing and the first hideFaceImage fades the
     * outline out.
     */
    private boolean mIsFaceOutLineShow = true;
    private ObjectAnimator mShowFaceOutlineAni;
    private ObjectAnimator mHideFaceOutlineAni;
    private ObjectAnimator mShowCircleProgressAni;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        LayoutInflater.from(context).inflate(R.layout.camera_view_layout, this);
        mCameraTextureView = (RoundTextureView) findViewById(R.id.texture_preview);
        mCircleProgressView = (CircularProgressView)findViewById(R.id.m_CircularProgressView);
        mRoundMaskView = (RoundMaskView) findViewById(R.id.m_roundMaskView);
        mFaceOutLineView = (ImageView) findViewById(R.id.face_outline_mask);
        mWaitProgressImageView = findViewById(R.id.wait_progress);
        // Same id as mCircleProgressView, so both fields hold one view; setProgress drives it
        // through this field.
        m_CircularProgressView = (CircularProgressView)findViewById(R.id.m_CircularProgressView);

    }

    /**
     * 根据预览的大小，调整预览的View大小，以及灰色背景的比例
     *
     * @param previewWidth
     * @param previewHeight
     */
    private void adjustViewSize(int previewWidth, int previewHeight) {
        // Width becomes two thirds of this view's width, so a reopen gives the same size, and height
        // keeps the preview aspect. Example: view 1080 wide with arguments 480,640 gives k=1.333,
        // 720x960. It needs a laid-out view, hence the post() in onCameraOpened.
        ViewGroup.LayoutParams layoutParams = mCameraTextureView.getLayoutParams();
        float k = (float) previewHeight / previewWidth;
        int curwidth = getWidth() * 2 / 3;
        layoutParams.width = curwidth;
        layoutParams.height = (int) (curwidth * k);

        mCameraTextureView.setLayoutParams(layoutParams);
        // Every layer is given the same LayoutParams object, so they stay exactly the size of the
        // preview.
        mRoundMaskView.setLayoutParams(layoutParams);
        mCircleProgressView.setLayoutParams(layoutParams);

        mRoundMaskView.turnRound();
        mFaceOutLineView.setLayoutParams(layoutParams);
        mWaitProgressImageView.setLayoutParams(layoutParams);
        mWaitProgressImageView.turnRound();

        // Animators are built again on each camera open and replace the previous ones.
        mShowFaceOutlineAni = ObjectAnimator.ofFloat(mFaceOutLineView, "alpha", 0f, 1f);
        mHideFaceOutlineAni = ObjectAnimator.ofFloat(mFaceOutLineView, "alpha", 1f, 0f);
        mShowFaceOutlineAni.setDuration(500);
        mHideFaceOutlineAni.setDuration(500);

        // Spins the wait image one full linear turn per second, repeating until stopped.
        mShowCircleProgressAni = ObjectAnimator.ofFloat(mWaitProgressImageView, "rotation", 0f, 360f);
        mShowCircleProgressAni.setInterpolator(new LinearInterpolator());
        mShowCircleProgressAni.setRepeatCount(ObjectAnimator.INFINITE);
        mShowCircleProgressAni.setDuration(1000);

    }

    /**
     * Returns NO_CAMERA when CameraHelper reports the id unusable, FAIL when the check, the build
     * or start throws, and SUCCESS otherwise.
     */
    public OPEN_CAMERA_STATE initCamera(String cameraID, CameraListener cameraListener, int rotation){
        MyLog.debug("CameraView initCamera");
        try{
            boolean cameraCanUse = CameraHelper.isCameraCanUse(mContext, cameraID);
            MyLog.debug("cameraCanUse ： " + cameraCanUse);
            if (!cameraCanUse){
                return OPEN_CAMERA_STATE.NO_CAMERA;
            }
            // Stored only after the check, so a NO_CAMERA result leaves any earlier listener in
            // place.
            mParentCameraListener = cameraListener;
            mCameraHelper = new CameraHelper
                    .Builder()
                    .cameraListener(this)
                    .specificCameraId(cameraID)
                    .context(mContext)
                    .previewOn(mCameraTextureView)
                    .rotation(rotation)
                    .build();
            MyLog.debug("即将打开摄像头");
            mCameraHelper.start();
            mIsOpenCamera = true;

        }catch (Exception e){
            return OPEN_CAMERA_STATE.FAIL;
        }
        return OPEN_CAMERA_STATE.SUCCESS;
    }

    public void setProgress(int progress, int durationTime) {
        m_CircularProgressView.setProgress(progress, durationTime);
    }

    @Override
    public void onCameraOpened(CameraDevice cameraDevice, String cameraId, Size previewSize, final int displayOrientation, boolean isMirror) {
        if (mParentCameraListener != null){
            mParentCameraListener.onCameraOpened(cameraDevice, cameraId, previewSize, displayOrientation, isMirror);
        }
        // For orientation 0 or 180 the preview size is passed unchanged, and for 90 or 270 it is
        // swapped. For example, 640x480 at 90 becomes adjustViewSize(480, 640), a portrait 3:4
        // view.
        final Size tmpSize = new Size(previewSize.getWidth(), previewSize.getHeight());
        final Integer ori = Integer.valueOf(displayOrientation);
        MyLog.debug("choice Size" + tmpSize.getWidth() + "," + tmpSize.getHeight());
        // Posting runs the resize on the UI thread, which owns the views whose layout params
        // change.
        mCameraTextureView.post(() -> {
            if (ori % 180 == 0) {
                adjustViewSize(tmpSize.getWidth(), tmpSize.getHeight());
            } else {
                adjustViewSize(tmpSize.getHeight(), tmpSize.getWidth());
            }
        });

    }

    @Override
    public void onCameraClosed() {
        if (mParentCameraListener != null){
            mParentCameraListener.onCameraClosed();
        }
    }

    @Override
    public void onCameraError(Exception e) {
        MyLog.error("打开摄像头失败：" + e.getMessage());
        if (mParentCameraListener != null){
            mParentCameraListener.onCameraError(e);
        }
    }

    @Override
    public void onImageData(byte[] data, int width, int height) {

        if (mParentCameraListener != null){
            mParentCameraListener.onImageData(data, width, height);
        }

    }

    /**
     * Releases the camera but keeps the helper, so start can open it again with the same settings.
     */
    public void stop(){
        if (mCameraHelper!=null){
            mCameraHelper.release();
        }
    }
    /**
     * Does nothing until initCamera has built a helper.
     */
    public void start(){
        if (mCameraHelper!=null){
            mCameraHelper.start();
        }
    }

    public void showFaceImage(){
        // The flag changes at call time, before the posted fade runs. A quick show then hide
        // therefore queues both runnables, and the later hide wins.
        if (mIsFaceOutLineShow){
            return;
        }
        mIsFaceOutLineShow = true;
        mFaceOutLineView.post(new Runnable() {
            @Override
            public void run() {

                if (mShowFaceOutlineAni.isRunning()){
                    return;
                }

                // Ending the opposite fade first jumps it to its final alpha, so the two fades
                // never run at once.
                mHideFaceOutlineAni.end();
                mShowFaceOutlineAni.start();

            }
        });

    }

    public void hideFaceImage(){
        if (!mIsFaceOutLineShow){
            return;
        }
        mIsFaceOutLineShow = false;
        mFaceOutLineView.post(new Runnable() {
            @Override
            public void run() {

                if (mHideFaceOutlineAni.isRunning()){
                    return;
                }

                mShowFaceOutlineAni.end();
                mHideFaceOutlineAni.start();
            }
        });

    }

    public void showWaitingAni(){
        // Makes the wait image visible and starts the endless spin; nothing here hides it or stops
        // it.
        mWaitProgressImageView.post(new Runnable() {
            @Override
            public void run() {
                mWaitProgressImageView.setVisibility(VISIBLE);
                mShowCircleProgressAni.start();
            }
        });
    }

}
