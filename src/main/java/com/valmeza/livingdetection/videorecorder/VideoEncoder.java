/*
 * Encodes camera frames into H.264 with the platform MediaCodec, and passes each encoded buffer to
 * MediaUtil's muxer and to an optional listener. One shared instance is used in this order:
 * setEncoderParams configures it, StartEncodeH264Data opens a session, and encoderH264 takes NV21
 * frames, converts them to NV12 and rotates them by 90 degrees before queueing them.
 * stopEncodeH264 then sends end of stream and drains the remaining output, and releaseEncoder
 * frees the codec. Pause and resume only gate frame input and add up paused time. getPTSUs
 * subtracts that time, so timestamps stay continuous and strictly increasing across pauses.
 */
package com.valmeza.livingdetection.videorecorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.valmeza.livingdetection.util.MyLog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoEncoder {
    /**
     * Created lazily by getInstance; every caller shares its codec, frame size and timeline state.
     */
    private static VideoEncoder mVideoEncoder;
    private EncoderListener mEncoderListener;
    /**
     * Size of the incoming camera frames before rotation; the codec is configured with the two
     * values swapped.
     */
    private int mFrameHeight;
    private int mFrameWidth;
    private MediaCodec mMediaCodec;

    public interface EncoderListener {
        void h264(byte[] data);
    }

    private VideoEncoder() {
    }

    public static VideoEncoder getInstance() {
        if (mVideoEncoder == null) {
            // The lock is taken on AudioEncoder's class object, and the null check is repeated
            // inside it so racing threads create only one instance.
            synchronized (AudioEncoder.class) {
                if (mVideoEncoder == null) {
                    mVideoEncoder = new VideoEncoder();
                }
            }
        }
        return mVideoEncoder;
    }

    public VideoEncoder setEncoderParams(EncoderParams encoderParams) {
        try {
            mFrameWidth = encoderParams.getFrameWidth();
            mFrameHeight = encoderParams.getFrameHeight();
            // Must run before StartEncodeH264Data and encoderH264, which use this codec and the
            // stored frame size.
            mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            // 帧会被旋转，所以宽高互换
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, encoderParams.getFrameHeight(),
                    encoderParams.getFrameWidth());
            mediaFormat.setInteger("bitrate", encoderParams.getVideoQuality());
            mediaFormat.setInteger("frame-rate", encoderParams.getFrameRate());
            // Semi-planar YUV 4:2:0 is the NV12 layout that encoderH264 produces; the key frame
            // interval of 5 is in seconds.
            mediaFormat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            mediaFormat.setInteger("i-frame-interval", 5);
            mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mMediaCodec.start();
            return this;
        } catch (IOException e) {
            // A failure to create the codec reaches the caller as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    private boolean mIsEncoding = false;
    private boolean isPaused = false;
    private long recordingStartTime = 0;
    private long lastVideoPts = 0;
    private long pauseStartTime = 0;
    private long totalPauseDuration = 0;

    /**
     * Starts a session on this singleton: the run and pause flags and the timeline (start time,
     * last PTS, pause total) are reset, so each recording's timestamps start from zero.
     */
    public void StartEncodeH264Data() {
        mIsEncoding = true;
        isPaused = false;
        recordingStartTime = 0;
        lastVideoPts = 0;
        pauseStartTime = 0;
        totalPauseDuration = 0;
        MyLog.debug("VideoEncoder: 开始编码，重置暂停状态");
    }

    public void encoderH264(byte[] data, int angle) {
        // Frames that arrive while paused or outside a session are dropped; only the paused case
        // is logged.
        if (mIsEncoding && !isPaused) {
            byte[] nv12Data = NV21ToNV12(data, mFrameWidth, mFrameHeight);
            // angle 1 turns the frame counter-clockwise and any other value turns it clockwise;
            // either way the result is height wide and width tall, matching the swapped format.
            if (angle == 1) {
                data = rotateNV12Left(nv12Data, mFrameWidth, mFrameHeight);
            } else {
                data = rotateNV12Right(nv12Data, mFrameWidth, mFrameHeight);
            }
            try {
                ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
                ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();
                // With a zero timeout, a frame is skipped rather than waited on when no input
                // buffer is free.
                int inputBufferIndex = mMediaCodec.dequeueInputBuffer(0);
                if (inputBufferIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                    inputBuffer.clear();
                    inputBuffer.put(data);
                    // clear resets the position after put; the byte count is passed explicitly to
                    // queueInputBuffer.
                    inputBuffer.clear();
                    // 使用动态时间戳
                    mMediaCodec.queueInputBuffer(inputBufferIndex, 0, data.length, getPTSUs(), MediaCodec.BUFFER_FLAG_KEY_FRAME);
                }
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // Also a zero timeout, so only output that is already ready is collected; the rest
                // comes out on later calls or in drainEncoder.
                int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                MyLog.debug("outputBufferIndex ：" + outputBufferIndex);
                // The muxer track is added only from this format.
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = mMediaCodec.getOutputFormat();
                    MediaUtil.getDefault().addTrack(outputFormat, true);
                }
                // INFO_OUTPUT_FORMAT_CHANGED and the other negative codes skip this loop, so a
                // call that sees a format change writes no data.
                while (outputBufferIndex >= 0) {
                    ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                    byte[] outData = new byte[bufferInfo.size];
                    // get copies the bytes for the listener and moves the buffer's position.
                    outputBuffer.get(outData);
                    // 使用动态时间戳
                    bufferInfo.presentationTimeUs = getPTSUs();
                    MediaUtil.getDefault().putStream(outputBuffer, bufferInfo, true);

                    if (mEncoderListener != null) {
                        mEncoderListener.h264(outData);
                    }
                    mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                    outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                }
            } catch (Throwable th) {
                // Any error, including a codec that was never created, is only printed, and the
                // session stays active.
                th.printStackTrace();
            }
        } else if (isPaused) {
            MyLog.debug("VideoEncoder: 暂停状态，跳过视频帧编码");
        }
    }

    /**
     * Returns a new array of width*height*3/2 bytes: the Y plane unchanged, then width*height/2
     * chroma bytes. Example with width 4 and height 2: frameSize is 8, and the chroma V0 U0 V1 U1
     * at offsets 8 to 11 becomes U0 V0 U1 V1.
     */
    private byte[] NV21ToNV12(byte[] nv21, int width, int height) {
        byte[] nv12 = new byte[((width * height) * 3) / 2];
        int frameSize = width * height;
        System.arraycopy(nv21, 0, nv12, 0, frameSize);
        for (int i = 0; i < frameSize; i++) {
            nv12[i] = nv21[i];
        }
        int k = 0;
        // NV21 chroma is V,U pairs and NV12 U,V pairs: each pair swaps its two bytes.
        for (int j = 0; j < frameSize / 2; j += 2) {
            nv12[(frameSize + j) + 1] = nv21[j + frameSize];
        }
        while (k < frameSize / 2) {
            // The loop above moved each pair's V from its even slot to the odd slot; this loop
            // moves U from the odd slot to the even slot.
            nv12[frameSize + k] = nv21[(k + frameSize) + 1];
            k += 2;
        }
        return nv12;
    }

    /**
     * Rotates 90 degrees clockwise, giving an image imageHeight wide and imageWidth tall; output Y
     * row x is input column x read from bottom to top.
     */
    private byte[] rotateNV12Right(byte[] data, int imageWidth, int imageHeight) {
        byte[] yuv = new byte[((imageWidth * imageHeight) * 3) / 2];
        int index = 0;
        for (int x = 0; x < imageWidth; x++) {
            for (int y = imageHeight - 1; y >= 0; y--) {
                yuv[index] = data[(y * imageWidth) + x];
                index++;
            }
        }
        // 色度平面从末尾向前填充
        int uvIndex = ((imageWidth * imageHeight) * 3) / 2;
        // x walks the V offset of each chroma pair, starting from the rightmost pair. With width
        // 4, x takes 3 and then 1, covering pairs (2,3) and (0,1), and stops at -1.
        for (int x = imageWidth - 1; x > 0; x -= 2) {
            for (int y = 0; y < imageHeight / 2; y++) {
                int rowOffset = y * imageWidth;
                // Filling runs backward, so the last output pair is the rightmost input pair of
                // chroma row 0, and each pair keeps its U,V order.
                uvIndex--;
                yuv[uvIndex] = data[(imageWidth * imageHeight) + rowOffset + x];
                uvIndex = uvIndex - 1;
                yuv[uvIndex] = data[(rowOffset + (x - 1)) + (imageWidth * imageHeight)];
            }
        }
        return yuv;
    }

    /**
     * Rotates 90 degrees counter-clockwise: each output Y row is an input column read from top to
     * bottom, rightmost column first. The luma loops are bounded by mFrameWidth and mFrameHeight
     * rather than by the parameters; encoderH264 passes those same fields.
     */
    public byte[] rotateNV12Left(byte[] data, int imageWidth, int imageHeight) {
        byte[] yuv = new byte[((imageWidth * imageHeight) * 3) / 2];
        int index = 0;
        for (int x = mFrameWidth - 1; x >= 0; x--) {
            for (int y = 0; y < mFrameHeight; y++) {
                yuv[index] = data[(y * mFrameWidth) + x];
                index++;
            }
        }
        // Chroma continues from index width*height. x is the U offset of each pair, moving
        // leftward from the rightmost pair, and each pair is written U then V; with width 4, x
        // takes 2 and then 0.
        for (int x = imageWidth - 2; x >= 0; x -= 2) {
            for (int y = 0; y < imageHeight / 2; y++) {
                int rowOffset = y * imageWidth;
                yuv[index] = data[(imageWidth * imageHeight) + rowOffset + x];
                int next = index + 1;
                yuv[next] = data[(rowOffset + x + 1) + (imageWidth * imageHeight)];
                index = next + 1;
            }
        }
        return yuv;
    }

    public void setEncoderListener(EncoderListener encoderListener) {
        mEncoderListener = encoderListener;
    }

    public void stopEncodeH264() {
        // Signalled while still encoding, so the codec's last frames are drained.
        signalEndOfInputStream();
        mIsEncoding = false;
    }

    /**
     * 信号输入流结束
     */
    public void signalEndOfInputStream() {
        // Does nothing unless mIsEncoding is still true. The codec takes its input from buffers,
        // not a Surface, so the end of stream is an empty input buffer with its flag.
        if (mMediaCodec != null && mIsEncoding) {
            try {
                // Waits up to 10 ms for an input buffer. If none comes, no end-of-stream flag is
                // queued, but the drain below still runs.
                int inputBufferIndex = mMediaCodec.dequeueInputBuffer(10000);
                if (inputBufferIndex >= 0) {
                    mMediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, getPTSUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                MyLog.debug("VideoEncoder: End of input stream signaled");
                // 清空编码器的剩余输出
                drainEncoder();
            } catch (Exception e) {
                MyLog.error("VideoEncoder signalEndOfInputStream error: " + e.getMessage());
            }
        }
    }

    /**
     * 排空编码器中的剩余数据
     */
    public void drainEncoder() {
        // Returns at once after releaseEncoder has nulled the codec.
        if (mMediaCodec == null) {
            return;
        }

        try {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();

            while (true) {
                int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 10000); // 10ms超时

                // The loop ends when nothing arrives within 10 ms or on the end-of-stream flag;
                // format-change and buffer-change codes just loop again.
                if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // 没有更多输出
                    break;
                } else if (outputBufferIndex >= 0) {
                    ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

                    // Empty buffers, such as the end-of-stream one, are released without being
                    // written. Unlike in encoderH264, the codec's own timestamp is kept here.
                    if (bufferInfo.size > 0) {
                        // 处理输出数据
                        MediaUtil.getDefault().putStream(outputBuffer, bufferInfo, true);

                        // 创建字节数组用于回调
                        if (mEncoderListener != null) {
                            byte[] outData = new byte[bufferInfo.size];
                            outputBuffer.get(outData);
                            mEncoderListener.h264(outData);
                        }
                        MyLog.debug("VideoEncoder: 处理输出帧，时间戳=" + bufferInfo.presentationTimeUs +
                                ", 大小=" + bufferInfo.size);
                    }

                    mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);

                    // 检查是否到达流结束标志
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        MyLog.debug("VideoEncoder: End of stream reached");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            MyLog.error("VideoEncoder drainEncoder error: " + e.getMessage());
        }
    }

    /**
     * 等待所有编码完成
     */
    public void waitForAllEncoderDone() {
        try {
            // A fixed 500 ms pause that does not look at the codec. An interrupt ends it early and
            // restores the thread's interrupt flag.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void releaseEncoder() {
        checkRecordingFileStatus("释放编码器前");

        // After release, setEncoderParams must run again to create a codec before encoding can
        // resume.
        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
                mMediaCodec.release();
            } catch (Exception e) {
                MyLog.error("VideoEncoder releaseEncoder error: " + e.getMessage());
            } finally {
                // Nulled even if stop or release threw, which turns drainEncoder and
                // signalEndOfInputStream into no-ops.
                mMediaCodec = null;
            }
        }

        checkRecordingFileStatus("释放编码器后");
    }

    /**
     * 检查录制文件状态
     */
    private void checkRecordingFileStatus(String stepName) {
        try {
            // Logging only: a null path logs nothing, and any error is logged rather than thrown.
            String filePath = MediaUtil.getDefault().getCurrentFilePath();
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists()) {
                    long fileSize = file.length();
                    MyLog.debug("VideoEncoder " + stepName + " - 文件存在: " + ", 大小: " + fileSize + " bytes");
                } else {
                    MyLog.warn("VideoEncoder " + stepName + " - 文件不存在: ");
                }
            }
        } catch (Exception e) {
            MyLog.error("VideoEncoder " + stepName + " - 检查文件状态时发生错误: " + e.getMessage());
        }
    }

    /**
     * Timestamps count microseconds from the first encoded frame, minus all paused time. A time
     * not after the last one becomes the last one plus 1000 µs. Example: if lastVideoPts is
     * 40000 and the clock gives 39500, the result is 41000.
     */
    private long getPTSUs() {
        // 使用系统时间戳作为基准
        if (recordingStartTime == 0) {
            // The first call after a reset fixes the origin. A result of 0 does not exceed the
            // reset lastVideoPts of 0, so it becomes 1000.
            recordingStartTime = System.nanoTime() / 1000L;
        }
        
        long currentTime = System.nanoTime() / 1000L;
        // Example: origin 1,000,000, now 3,000,000 and 500,000 paused gives 1,500,000. Pause time
        // gathered before the first frame is subtracted as well, which can make this negative and
        // send it to the branch below.
        long realRecordingTime = currentTime - recordingStartTime - totalPauseDuration;
        
        // 确保时间戳单调递增
        if (realRecordingTime <= lastVideoPts) {
            realRecordingTime = lastVideoPts + 1000; // 增加1ms
        }
        
        lastVideoPts = realRecordingTime;
        
        MyLog.debug("VideoEncoder: 真实录制时间=" + realRecordingTime + ", 暂停状态=" + isPaused);
        return realRecordingTime;
    }

    /**
     * 暂停录制
     */
    public void pauseRecording() {
        // Repeated calls or calls outside a session change nothing, so pauseStartTime keeps the
        // start of the first pause.
        if (mIsEncoding && !isPaused) {
            isPaused = true;
            pauseStartTime = System.nanoTime() / 1000L;
            MyLog.debug("VideoEncoder: 暂停录制，暂停开始时间=" + pauseStartTime);
        }
    }

    /**
     * 恢复录制
     */
    public void resumeRecording() {
        if (mIsEncoding && isPaused) {
            isPaused = false;
            // Example: pausing at 2,000,000 and resuming at 2,600,000 adds 600,000 µs to the
            // total.
            if (pauseStartTime > 0) {
                long pauseDuration = (System.nanoTime() / 1000L) - pauseStartTime;
                totalPauseDuration += pauseDuration;
                MyLog.debug("VideoEncoder: 恢复录制，本次暂停时长=" + pauseDuration + ", 累计暂停时长=" + totalPauseDuration);
            }
            pauseStartTime = 0;
        }
    }

}
