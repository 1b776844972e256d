package com.valmeza.livingdetection.videorecorder;

/**
 * Settings VideoEncoder.setEncoderParams reads. Width and height are those of the NV21 frames that
 * are handed in, before VideoEncoder turns them.
 */
public class EncoderParams {
    public static final int DEFAULT_FRAME_RATE = 25;           // 帧率
    public static final int DEFAULT_VIDEO_QUALITY = 1000000;   // 码率 bit/s

    private int mFrameWidth = 640;
    private int mFrameHeight = 480;
    private int mVideoQuality = DEFAULT_VIDEO_QUALITY;
    private int mFrameRate = DEFAULT_FRAME_RATE;

    public EncoderParams() {
    }

    public EncoderParams(int frameWidth, int frameHeight) {
        mFrameWidth = frameWidth;
        mFrameHeight = frameHeight;
    }

    public int getFrameWidth() {
        return mFrameWidth;
    }

    public EncoderParams setFrameWidth(int frameWidth) {
        mFrameWidth = frameWidth;
        return this;
    }

    public int getFrameHeight() {
        return mFrameHeight;
    }

    public EncoderParams setFrameHeight(int frameHeight) {
        mFrameHeight = frameHeight;
        return this;
    }

    /**
     * 码率，bit/s
     */
    public int getVideoQuality() {
        return mVideoQuality;
    }

    public EncoderParams setVideoQuality(int videoQuality) {
        mVideoQuality = videoQuality;
        return this;
    }

    public int getFrameRate() {
        return mFrameRate;
    }

    public EncoderParams setFrameRate(int frameRate) {
        mFrameRate = frameRate;
        return this;
    }
}
