/*
 * Carries the settings for one encoder run: the frame width and height are given by the caller,
 * while the frame rate of 25 and the bit rate of 1000000 bit/s are constants shared by every
 * instance.
 */
package com.valmeza.livingdetection.videorecorder;

/**
 * Settings VideoEncoder.setEncoderParams reads. Width and height are those of the NV21 frames that
 * are handed in, before VideoEncoder turns them.
 */
public class EncoderParams {
    private static final int FRAME_RATE = 25;           // 帧率
    private static final int VIDEO_QUALITY = 1000000;   // 码率 bit/s

    private final int mFrameWidth;
    private final int mFrameHeight;

    /**
     * No range check is made, so zero or negative sizes are stored as given.
     */
    public EncoderParams(int frameWidth, int frameHeight) {
        mFrameWidth = frameWidth;
        mFrameHeight = frameHeight;
    }

    public int getFrameWidth() {
        return mFrameWidth;
    }

    public int getFrameHeight() {
        return mFrameHeight;
    }

    /**
     * 码率，bit/s
     */
    public int getVideoQuality() {
        return VIDEO_QUALITY;
    }

    public int getFrameRate() {
        return FRAME_RATE;
    }
}
