/*
 * Writes encoded video and, optionally, audio samples into one MP4 file through a single shared
 * Android MediaMuxer reached via getDefault(). The caller sets the path, calls initMuxer(), and
 * then calls addTrack() once per encoded format. The muxer is started once the video track exists,
 * plus the audio track when audio is enabled. putStream() writes samples only after that condition
 * holds. stopMuxer()/releaseMuxer() or release() finish the file, and restartRecording() stops the
 * shared encoders, rebuilds the muxer over the same path with the remembered formats, and restarts
 * the encoders.
 */
package com.valmeza.livingdetection.videorecorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.valmeza.livingdetection.util.MyLog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaUtil {
    private static String TAG = "MediaUtil";//当前类名
    private static MediaUtil instance = null;
    /**
     * Lazily creates the shared object; release() sets instance back to null, so the next call
     * returns a new object whose flags are back to false.
     */
    public static MediaUtil getDefault() {
        if (instance == null) {
            instance = new MediaUtil();
        }
        return instance;
    }


    /**
     * Set to true only when an audio track is added, and cleared only by restartRecording.
     */
    private boolean mIsAddAudioTrack = false;
    /**
     * Decides whether start, write and stop wait for an audio track as well as video, so it must
     * be set before the tracks are added for the start decision to include audio.
     */
    private boolean mIsAudioEnabled = false; // 音频是否启用


    MediaUtil() {
    }

    /**
     * 是否添加了音频跟踪
     */
    public boolean isAddAudioTrack() {
        return mIsAddAudioTrack;
    }

    /**
     * 设置是否启用音频
     */
    public void setAudioEnabled(boolean enabled) {
        mIsAudioEnabled = enabled;
    }

    /**
     * 获取音频是否启用
     */
    public boolean isAudioEnabled() {
        return mIsAudioEnabled;
    }

    //视频音频混合器,用于生成mp4文件 所有的混合音频都需要添加到这个混合器中
    private MediaMuxer mMuxer;

    /**
     * 视频音频混合器的音频通道
     **/
    public int mAudioTrackIndex = -1;
    /**
     * 视频音频混合器的视频通道
     **/
    public int mVideoTrackIndex = -1;
    /**
     * 视频格式
     * */
    private MediaFormat mVideoFormat = null;

    /**
     * 音频格式
     * */
    private MediaFormat mAudioFormat = null;

    /**
     * 添加音频和视频轨
     *
     * @param isVideo 是否是添加视频轨
     */
    public synchronized void addTrack(MediaFormat mediaFormat, boolean isVideo) {
        // Each kind of track is added at most once per muxer: a repeat call for a kind that
        // already has an index returns without touching the muxer.
        if ((!isVideo) && (mAudioTrackIndex != -1)) {
            return;
        } else if ((isVideo) && (mVideoTrackIndex != -1)) {
            return;
        }
        // If initMuxer() has not run, the format is dropped and both indexes stay -1, so every
        // later putStream() call is skipped.
        if (mMuxer == null) {
            //并没有初始化混合器
            return;
        }
        Log.i(TAG, String.format("添加音频轨和视频轨 :%d", (isVideo ? 1 : 0)));
        // The index returned by the muxer is stored per kind, and the format is kept so
        // restartRecording() can add it again to a fresh muxer.
        int track = mMuxer.addTrack(mediaFormat);
        if (isVideo) {
            mVideoFormat = mediaFormat;
            mVideoTrackIndex = track;
        } else {
            mAudioFormat = mediaFormat;
            mAudioTrackIndex = track;
            mIsAddAudioTrack = true;
        }

        // 检查是否所有需要的轨道都已添加
        boolean allTracksAdded = false;
        // Example: with audio enabled, adding video first gives video 0 and audio -1, so there is
        // no start; the later audio call completes the pair and starts the muxer. With audio
        // disabled, the video call alone starts it.
        if (mIsAudioEnabled) {
            // 如果启用音频，需要视频轨和音频轨都添加
            allTracksAdded = (mVideoTrackIndex != -1 && mAudioTrackIndex != -1);
        } else {
            // 如果未启用音频，只需要视频轨添加
            allTracksAdded = (mVideoTrackIndex != -1);
        }

        if (allTracksAdded) {
            mMuxer.start();
            MyLog.debug("MediaMuxer 已启动，音频启用: " + mIsAudioEnabled);
        }
    }

    /**
     * Writes one encoded buffer to the track that matches isVideo. Samples that arrive before the
     * muxer exists or has started are dropped, not queued.
     */
    public synchronized void putStream(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, boolean isVideo) {
        // 检查MediaMuxer是否已初始化
        if (mMuxer == null) {
            MyLog.warn("MediaMuxer为null，跳过写入数据");
            return;
        }

        // 检查音视频轨道索引是否有效
        int trackIndex = isVideo ? mVideoTrackIndex : mAudioTrackIndex;
        if (trackIndex == -1) {
            MyLog.warn((isVideo ? "视频" : "音频") + "轨道索引无效，跳过写入数据");
            return;
        }

        // 检查是否所有轨道都已添加（如果启用音频）
        if (mIsAudioEnabled) {
            // Mirrors the start condition in addTrack(), so samples are written only after start()
            // has been called.
            if (mAudioTrackIndex == -1 || mVideoTrackIndex == -1) {
                MyLog.warn("音频轨和视频轨没有完全添加，跳过写入数据");
                return;
            }
        } else {
            // 如果未启用音频，只检查视频轨
            if (mVideoTrackIndex == -1) {
                MyLog.warn("视频轨没有添加，跳过写入数据");
                return;
            }
        }

        // Codec-config buffers are not written as samples; that data reaches the muxer through the
        // MediaFormat given to addTrack().
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // 编码器配置数据不混合到 MP4
            MyLog.debug("跳过编码器配置数据");
        } else if (bufferInfo.size != 0) {
            try {
                // Narrows the buffer to the valid region, for example offset 0 and size 4096 give
                // position 0 and limit 4096.
                buffer.position(bufferInfo.offset);
                buffer.limit(bufferInfo.offset + bufferInfo.size);
                // 混合到 MP4
                mMuxer.writeSampleData(trackIndex, buffer, bufferInfo);
                MyLog.debug("成功写入" + (isVideo ? "视频" : "音频") + "数据，大小: " + bufferInfo.size);
            } catch (Exception e) {
                MyLog.error("写入" + (isVideo ? "视频" : "音频") + "数据失败: " + e.getMessage());
                // 如果是轨道索引无效的问题，添加更详细的日志
                if (e.getMessage() != null && e.getMessage().contains("trackIndex is invalid")) {
                    MyLog.warn("检测到轨道索引无效，可能MediaMuxer状态异常");
                }
            }
        }
    }

    /**
     * Returns the same field as getCurrentFilePath().
     */
    public String getPath() {
        return path;
    }

    /**
     * 获取当前文件路径
     * @return 当前录制文件路径
     */
    public String getCurrentFilePath() {
        return path;
    }

    /**
     * 检查文件状态
     * @param stage 检查阶段
     */
    private void checkFileStatus(String stage) {
        // Logs whether the output file exists and its size; any error is only logged, so the stop
        // and release paths that call this never throw from it.
        try {
            if (path != null) {
                File file = new File(path);
                if (file.exists()) {
                    long size = file.length();
                    MyLog.debug("MediaUtil " + stage + " - 文件存在: , 大小: " + size + " bytes");
                } else {
                    MyLog.warn("MediaUtil " + stage + " - 文件不存在: ");
                }
            }
        } catch (Exception e) {
            MyLog.error("MediaUtil " + stage + " - 检查文件状态时发生错误: " + e.getMessage());
        }
    }

    //混合器文件路径
    public void setPath(String path) {
        // Must be set before initMuxer(); restartRecording() reuses it for the new file.
        this.path = path;
    }

    private String path;



    /**
     * Creates a new MP4 muxer at path and wraps IOException as unchecked. Track indexes are not
     * reset here; restartRecording() clears them before calling this.
     */
    public void initMuxer(){
        try {
            mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls stop() only when the start condition from addTrack() holds, because MediaMuxer refuses
     * to stop a muxer that never started. The muxer is kept; releaseMuxer() frees it.
     */
    public void stopMuxer() {
        checkFileStatus("停止MediaMuxer前");
        try {
            // 停止 MediaMuxer 以完成文件的写入
            if (mMuxer != null) {
                boolean allTracksAdded = false;
                if (mIsAudioEnabled) {
                    allTracksAdded = (mAudioTrackIndex != -1 && mVideoTrackIndex != -1);
                } else {
                    allTracksAdded = (mVideoTrackIndex != -1);
                }

                if (allTracksAdded) {
                    mMuxer.stop();
                    MyLog.debug("MediaMuxer stopped successfully");
                }
            }
        } catch (Exception e) {
            MyLog.error("停止 MediaMuxer 失败: " + e.getMessage());
        }
        checkFileStatus("停止MediaMuxer后");
    }

    /**
     * Frees and nulls the muxer, but leaves the track indexes and formats as they were.
     */
    public void releaseMuxer() {
        checkFileStatus("释放MediaMuxer前");
        try {
            // 释放 MediaMuxer 资源
            if (mMuxer != null) {
                mMuxer.release();
                mMuxer = null;
                MyLog.debug("MediaMuxer released successfully");
            }
        } catch (Exception e) {
            MyLog.error("释放 MediaMuxer 失败: " + e.getMessage());
        }
        checkFileStatus("释放MediaMuxer后");
    }

    /**
     * Does stop and release in one step and clears the shared instance, logging rather than
     * throwing any failure.
     */
    public void release() {
        //关闭混合器
        try {
            if (mMuxer != null) {
                boolean allTracksAdded = false;
                if (mIsAudioEnabled) {
                    allTracksAdded = (mAudioTrackIndex != -1 && mVideoTrackIndex != -1);
                } else {
                    allTracksAdded = (mVideoTrackIndex != -1);
                }

                // Stop happens only when the muxer was started; release always, even when stop
                // throws. instance is cleared either way, so the next getDefault() builds a fresh
                // object with audio disabled.
                try {
                    if (allTracksAdded) {
                        mMuxer.stop();
                    }
                } finally {
                    mMuxer.release();
                    mMuxer = null;
                }
            }
        } catch (Exception e) {
            MyLog.error("ERROR" + "关闭 mp4 编辑失败");
        }
        instance = null;
    }

    /**
     * 重新启动MediaMuxer，用于实现新的录制文件
     */
    public void restartRecording() {
        // Order matters: stop the encoders, wait, tear down the muxer, reset the indexes, delete
        // the file, build a new muxer, add the tracks again, then restart the encoders.
        MyLog.debug("准备重新录制，覆盖原文件：" + path);
        
        // 检查路径是否有效
        if (path == null) {
            MyLog.warn("路径为空，无法重新录制");
            return;
        }
        
        try {
            // 保存当前的格式信息
            MediaFormat videoFormat = mVideoFormat;
            MediaFormat audioFormat = mAudioFormat;
            boolean hasVideoTrack = mVideoTrackIndex != -1;
            boolean hasAudioTrack = mAudioTrackIndex != -1;
            
            MyLog.debug("保存的轨道信息 - 视频轨: " + hasVideoTrack + ", 音频轨: " + hasAudioTrack);
            
            // 停止编码器
            VideoEncoder videoEncoder = VideoEncoder.getInstance();
            // The encoders stop first, so no new samples are fed to the muxer while it is torn
            // down.
            videoEncoder.stopEncodeH264();
            MyLog.debug("视频编码器已停止编码");
            
            AudioEncoder audioEncoder = AudioEncoder.getInstance();
            audioEncoder.stopEncodeAac();
            MyLog.debug("音频编码器已停止编码");
            
            // 等待编码器完全停止
            try {
                // Fixed 500 ms pause; if interrupted, the interrupt flag is restored and the
                // restart goes on.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            
            // 先停止 MediaMuxer
            if (mMuxer != null) {
                try {
                    boolean allTracksAdded = false;
                    if (mIsAudioEnabled) {
                        allTracksAdded = (mAudioTrackIndex != -1 && mVideoTrackIndex != -1);
                    } else {
                        allTracksAdded = (mVideoTrackIndex != -1);
                    }

                    if (allTracksAdded) {
                        mMuxer.stop();
                        MyLog.debug("MediaMuxer 已停止");
                    } else {
                        MyLog.debug("MediaMuxer 未启动，跳过 stop()");
                    }
                } catch (Exception e) {
                    MyLog.error("停止 MediaMuxer 出错" + e.getMessage());
                }

                // Release is attempted even when stop() failed above.
                try {
                    mMuxer.release();
                    MyLog.debug("MediaMuxer 已释放");
                } catch (Exception e) {
                    MyLog.error("释放 MediaMuxer 出错" + e.getMessage());
                }
            }
            
            // 彻底清空所有状态
            mMuxer = null;

            // Resetting the indexes to -1 is required, or addTrack() would return early and never
            // register tracks on the new muxer.
            mAudioTrackIndex = -1;
            mVideoTrackIndex = -1;
            mAudioFormat = null;
            mVideoFormat = null;
            mIsAddAudioTrack = false;
            MyLog.debug("MediaMuxer 内部状态已重置");
            
            // 删除旧文件（如果存在）
            File oldFile = new File(path);
            if (oldFile.exists()) {
                boolean deleted = oldFile.delete();
                MyLog.debug("旧文件删除结果: " + deleted);
                if (!deleted) {
                    MyLog.warn("删除旧文件失败，可能导致文件覆盖问题");
                }
            } else {
                MyLog.debug("旧文件不存在，无需删除");
            }
            
            // 重新初始化 MediaMuxer
            initMuxer();
            MyLog.debug("MediaMuxer 已重新初始化");
            
            // 重新添加之前已存在的轨道
            if (hasVideoTrack && videoFormat != null) {
                addTrack(videoFormat, true);
                MyLog.debug("视频轨已重新添加，索引: " + mVideoTrackIndex);
            }
            
            // Audio is added again only while audio is still enabled. If audio is enabled but no
            // audio format was saved, the muxer stays unstarted until an audio addTrack() arrives.
            if (mIsAudioEnabled && hasAudioTrack && audioFormat != null) {
                addTrack(audioFormat, false);
                MyLog.debug("音频轨已重新添加，索引: " + mAudioTrackIndex);
            }
            
            // 重新启动编码器
            videoEncoder.StartEncodeH264Data();
            MyLog.debug("视频编码器已重新启动");
            
            if (mIsAudioEnabled) {
                audioEncoder.startEncodeAacData();
                MyLog.debug("音频编码器已重新启动");
            }
            
            MyLog.debug("MediaMuxer 重启完成，准备开始新的录制");
            
        } catch (Exception e) {
            MyLog.error("重新录制初始化失败" + e.getMessage());
            // 即使失败也要清空状态
            mMuxer = null;

            mAudioTrackIndex = -1;
            mVideoTrackIndex = -1;
            mAudioFormat = null;
            mVideoFormat = null;
            mIsAddAudioTrack = false;
        }
    }


}
