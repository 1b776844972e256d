package com.valmeza.livingdetection.camera;

import android.hardware.camera2.CameraDevice;
import android.util.Size;

/**
 * Callbacks of CameraHelper. They arrive on the main thread, except onImageData, which arrives on
 * whichever thread hands the frame to CameraHelper.onFrame (the main thread for camera frames).
 */
public interface CameraListener {

    /**
     * 相机已打开，预览已开始
     *
     * @param camera             the opened device
     * @param cameraId           its id
     * @param previewSize        size of the preview and of the frames given to onImageData
     * @param displayOrientation degrees (0, 90, 180, 270) the frames must turn clockwise to look
     *                           upright on the screen
     * @param isMirror           true for a front camera
     */
    void onCameraOpened(CameraDevice camera, String cameraId, Size previewSize, int displayOrientation, boolean isMirror);

    /**
     * 相机已关闭
     */
    void onCameraClosed();

    /**
     * 相机出错，相机已关闭或没能打开
     */
    void onCameraError(Exception e);

    /**
     * 一帧 NV21 数据
     *
     * @param data   NV21 bytes, width * height * 3 / 2 of them
     * @param width  frame width
     * @param height frame height
     */
    void onImageData(byte[] data, int width, int height);
}
