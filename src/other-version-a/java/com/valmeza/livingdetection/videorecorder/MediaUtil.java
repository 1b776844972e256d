/*
 * Owns one MediaMuxer that combines one encoded video track and one encoded audio track into an
 * MP4 file at a path set beforehand. Callers set the path, call initMuxer, then register each
 * track with addTrack; the muxer starts only once both are registered, and putStream drops samples
 * until then. addTrack and putStream are synchronized on the instance, so track registration and
 * sample writes from different callers do not interleave. release stops and frees the muxer and
 * clears the shared instance.
 */
package com.valmeza.livingdetection.videorecorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaUtil {

    private static String TAG = "MediaUtil";
    /**
     * Shared instance; it is set back to null by release, so each recording after a release gets
     * fresh track indices.
     */
    private static MediaUtil instance = null;

    public static MediaUtil getDefault() {
        if (instance == null) {
            instance = new MediaUtil();
        }
        return instance;
    }

    private boolean mIsAddAudioTrack = false;

    public boolean isAddAudioTrack() {
        return mIsAddAudioTrack;
    }

    private MediaMuxer mMuxer;
    /**
     * -1 means the track is not yet registered; both indices must differ from -1 before the muxer
     * starts or any sample is written.
     */
    private int mAudioTrackIndex = -1;
    private int mVideoTrackIndex = -1;
    private MediaFormat mVideoFormat = null;
    private MediaFormat mAudioFormat = null;

    MediaUtil()  {

    }

    /**
     * 增加一个轨道
     * @param newFormat 轨道参数
     * @param isVideo 是否是视频编码器
     */
    synchronized public void addTrack(MediaFormat newFormat, boolean isVideo) {

        // A repeated format for a track that is already registered is ignored, because MediaMuxer
        // rejects addTrack after start.
        if(!isVideo && mAudioTrackIndex != -1) {
            return;
        }

        if(isVideo && mVideoTrackIndex != -1) {
            return;
        }

        Log.e(TAG, String.format("添加音频轨和视频轨 :%d",  isVideo ? 1 : 0));
        // mMuxer must already exist, so initMuxer has to run first or this throws a
        // NullPointerException.
        int track = mMuxer.addTrack(newFormat);
        if (isVideo) {
            mVideoFormat = newFormat;
            mVideoTrackIndex = track;
        } else {
            mAudioFormat = newFormat;
            mAudioTrackIndex = track;
        }

        // Example: video registers first and nothing starts; audio registers next, both indices
        // are set, and the muxer starts.
        if (mVideoTrackIndex != -1 && mAudioTrackIndex != -1) {
            mMuxer.start();
        }
    }

    /**
     * 将编码后的数据写入到mp4容器
     * @param buffer 待写入视频资源
     * @param bufferInfo 编码数据的偏移、大小和标志
     * @param isVideo 是否是视频流
     */
    synchronized public void putStream(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, boolean isVideo) {
        // Samples that arrive before both tracks exist are dropped, not queued.
        if(mAudioTrackIndex == -1 || mVideoTrackIndex == -1) {
            Log.e(TAG, "音频轨和视频轨没有添加");
            return;
        }
        // Codec config buffers are skipped because the muxer takes that data from the format
        // passed to addTrack. Zero-size buffers, such as a bare end-of-stream marker, are skipped
        // too.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
            if (bufferInfo.size != 0) {
                // Bounds the buffer to the encoded sample; for example offset 16 and size 4096
                // give position 16 and limit 4112.
                buffer.position(bufferInfo.offset);
                buffer.limit(bufferInfo.size + bufferInfo.offset);
                mMuxer.writeSampleData(isVideo ? mVideoTrackIndex : mAudioTrackIndex, buffer, bufferInfo);
            }
        }
    }
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Must be set before initMuxer, which opens this file for writing.
     */
    private String path;


    /**
     * Track indices are not reset here, so a new recording relies on the fresh instance that
     * getDefault builds after release.
     */
    public void initMuxer(){
        try {
            mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stops only when both tracks were added, meaning the muxer was started, and releases the muxer
     * either way, even when stop fails. Clearing instance makes the next getDefault build a new one.
     */
    public void release(){
        try {

            if (mMuxer != null && mAudioTrackIndex != -1 && mVideoTrackIndex != -1) {
                mMuxer.stop();
            }
        }catch (Exception e){
            Log.e("ERROR", "关闭 mp4 编辑失败");
        }
        if (mMuxer != null) {
            mMuxer.release();
            mMuxer = null;
        }
        MediaUtil.instance = null;
    }

}
