/*
 * Captures microphone PCM and turns it into AAC for the muxer in MediaUtil. prepare() builds a
 * recorder and an encoder, startEncodeAacData() hands both to a fresh thread, and that thread runs
 * encodeLoop: it reads a chunk, calls feedEncoder with a timestamp from getPTSUs and monotonic,
 * then drainEncoder to pass finished buffers on. stopEncodeAac() clears the flags the loop checks
 * and waits for the thread to send end of stream and release everything. pauseRecording() and
 * resumeRecording() run on the caller's thread and share isPaused, pauseStartTime and
 * totalPauseDuration with the loop, so paused audio is dropped and the gap vanishes from
 * timestamps.
 */
package com.valmeza.livingdetection.videorecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.valmeza.livingdetection.util.MyLog;

import java.nio.ByteBuffer;

/**
 * Process-wide singleton that records the microphone (44100 Hz, mono, 16-bit PCM), encodes it to
 * AAC LC on its own thread and hands the encoded buffers to MediaUtil as the audio track.
 * <p>
 * One recording session runs from startEncodeAacData() to stopEncodeAac(); each session gets a new
 * AudioRecord and MediaCodec, which the encoding thread releases when it ends.
 */
public class AudioEncoder {
    /**
     * volatile lets getInstance() check without the lock: a thread that reads a non-null value
     * also sees the constructed object.
     */
    private static volatile AudioEncoder mAudioEncoder;

    private static final int SAMPLE_RATE = 44100;                          // 采样率
    private static final int CHANNEL_COUNT = 1;                            // 单声道
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int BYTES_PER_FRAME = 2 * CHANNEL_COUNT;          // 每个采样点的字节数
    private static final int BIT_RATE = 64000;                             // 码率 64 kbit/s
    /**
     * 2048 bytes, which is 1024 samples or about 23.2 ms of sound at 44100 Hz.
     */
    private static final int READ_SIZE = 1024 * BYTES_PER_FRAME;           // 一次读取一个 AAC 帧的采样
    private static final long TIMEOUT_US = 10000;                          // 10ms
    /**
     * Also caps the tries to queue end of stream in signalEndOfStream.
     */
    private static final int MAX_EOS_WAITS = 50;                           // 结束时最多等待 50 * 10ms
    /**
     * Upper bound, in milliseconds, that stopEncodeAac() waits on the thread.
     */
    private static final long STOP_JOIN_MS = 3000;

    // Prepared by prepare(), handed to the encoding thread by startEncodeAacData().
    private AudioRecord mAudioRecord;
    /**
     * Both stay null while a session runs, since startEncodeAacData() moves them to the thread.
     */
    private MediaCodec mMediaCodec;
    /**
     * encodeLoop keeps running only while this still points at its own thread, so clearing or
     * replacing it ends that loop.
     */
    private volatile Thread mEncodeThread;              // 当前会话的编码线程

    /**
     * volatile: written under the lock by callers, read without it by the encoding thread on every
     * pass.
     */
    private volatile boolean mIsEncoding = false;
    private volatile boolean isPaused = false;

    // Timestamps count microseconds from the first encoded buffer, minus paused time, like VideoEncoder.
    private long recordingStartTime = 0;
    /**
     * -1 lets the very first timestamp, 0, pass monotonic() unchanged.
     */
    private long lastAudioPts = -1;
    private volatile long pauseStartTime = 0;
    /**
     * Written in resumeRecording() on the caller's thread, read by getPTSUs() on the encoding
     * thread.
     */
    private volatile long totalPauseDuration = 0;

    private AudioEncoder() {
    }

    public static AudioEncoder getInstance() {
        if (mAudioEncoder == null) {
            synchronized (AudioEncoder.class) {
                if (mAudioEncoder == null) {
                    mAudioEncoder = new AudioEncoder();
                }
            }
        }
        return mAudioEncoder;
    }

    /**
     * Creates the AudioRecord and the AAC encoder for the next session, unless they are already
     * there. Returns false (and keeps nothing) when the microphone or the encoder is not usable.
     * Needs the RECORD_AUDIO permission.
     */
    public synchronized boolean prepare() {
        // A pair from an earlier prepare() that no session took is reused.
        if (mAudioRecord != null && mMediaCodec != null) {
            return true;
        }
        // Clears a half-made pair, such as a recorder without a codec, before building new ones.
        releasePrepared();
        try {
            // Negative values are AudioRecord error codes for parameters the device rejects.
            int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
            if (minBufferSize <= 0) {
                MyLog.error("AudioEncoder: 不支持的录音参数, minBufferSize=" + minBufferSize);
                return false;
            }
            // Room for several reads, so the recorder does not overrun while the encoder works.
            int bufferSize = Math.max(minBufferSize * 2, READ_SIZE * 4);
            // READ_SIZE * 4 is 8192 bytes; a minimum of 3584 would give max(7168, 8192) = 8192.
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG,
                    AUDIO_FORMAT, bufferSize);
            // A failed construction does not throw but leaves the state uninitialized, which is
            // checked here.
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                MyLog.error("AudioEncoder: AudioRecord 初始化失败");
                releasePrepared();
                return false;
            }

            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNEL_COUNT);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            // 4096 bytes, twice one read, so one input buffer can be asked to hold a whole chunk.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, READ_SIZE * 2);
            mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            // Configured but not started; start happens in startEncodeAacData().
            mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return true;
        } catch (Exception e) {
            // SecurityException without the permission, IOException or CodecException from the codec.
            MyLog.error("AudioEncoder prepare error: " + e.getMessage());
            releasePrepared();
            return false;
        }
    }

    /**
     * Starts recording and encoding on a new thread. The encoder's format goes to
     * MediaUtil.addTrack(format, false) and each AAC buffer to MediaUtil.putStream(..., false).
     * Does nothing while a session runs.
     */
    public synchronized void startEncodeAacData() {
        if (mIsEncoding) {
            return;
        }
        // Fails without the microphone permission or a usable encoder; the call then just returns.
        if (!prepare()) {
            return;
        }
        final AudioRecord audioRecord = mAudioRecord;
        final MediaCodec codec = mMediaCodec;
        // The thread owns both from here on and releases them when it ends.
        mAudioRecord = null;
        mMediaCodec = null;
        try {
            // The codec starts before the microphone, so a codec that fails to start never begins
            // recording.
            codec.start();
            audioRecord.startRecording();
        } catch (Exception e) {
            MyLog.error("AudioEncoder start error: " + e.getMessage());
            // Both are released here, so nothing stays prepared after a failed start.
            releaseQuietly(audioRecord, codec);
            return;
        }
        isPaused = false;
        // Set before the thread starts, so its first loop test passes.
        mIsEncoding = true;
        mEncodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                encodeLoop(audioRecord, codec);
            }
        }, "AudioEncoder");
        // mEncodeThread is assigned before start(), so the new thread finds itself there when
        // encodeLoop checks.
        mEncodeThread.start();
        MyLog.debug("AudioEncoder: 开始录音编码");
    }

    /**
     * Ends the session: the thread stops reading, sends end of stream, writes what the encoder
     * still holds and releases the recorder and the codec. Waits for the thread (at most 3 s).
     */
    public void stopEncodeAac() {
        // The lock is held only to swap the fields; the thread's finally block also needs it, so
        // joining under the lock would stall until the timeout.
        Thread thread;
        synchronized (this) {
            mIsEncoding = false;
            isPaused = false;
            thread = mEncodeThread;
            mEncodeThread = null;
        }
        // Called from the encoding thread itself, join would only wait out the 3 s, so it is
        // skipped.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(STOP_JOIN_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
            // A thread still alive keeps its recorder and codec until it finishes, but it cannot
            // clear a later session's state, because mEncodeThread no longer names it.
            if (thread.isAlive()) {
                MyLog.warn("AudioEncoder: 编码线程未在限定时间内结束");
            }
        }
        MyLog.debug("AudioEncoder: 停止录音编码");
    }

    /**
     * Stops a running session and frees anything prepare() made but no session used.
     */
    public void releaseEncoder() {
        stopEncodeAac();
        synchronized (this) {
            releasePrepared();
        }
    }

    /**
     * 暂停录制：录到的声音被丢弃，暂停的时间不计入时间戳
     */
    public void pauseRecording() {
        // A second pause while already paused keeps the first start time.
        if (mIsEncoding && !isPaused) {
            // Microseconds from nanoTime(), the clock getPTSUs() uses.
            pauseStartTime = System.nanoTime() / 1000L;
            isPaused = true;
            MyLog.debug("AudioEncoder: 暂停录制，暂停开始时间=" + pauseStartTime);
        }
    }

    /**
     * 恢复录制
     */
    public void resumeRecording() {
        if (mIsEncoding && isPaused) {
            if (pauseStartTime > 0) {
                // Example: paused at 5,000,000 µs and resumed at 7,500,000 µs adds 2,500,000 µs,
                // which getPTSUs() then subtracts from every later time.
                long pauseDuration = (System.nanoTime() / 1000L) - pauseStartTime;
                totalPauseDuration += pauseDuration;
                MyLog.debug("AudioEncoder: 恢复录制，本次暂停时长=" + pauseDuration + ", 累计暂停时长=" + totalPauseDuration);
            }
            pauseStartTime = 0;
            isPaused = false;
        }
    }

    /**
     * The encoding thread: read PCM, feed the codec, write its output, until stopEncodeAac().
     */
    private void encodeLoop(AudioRecord audioRecord, MediaCodec codec) {
        byte[] pcm = new byte[READ_SIZE];
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        final Thread self = Thread.currentThread();
        try {
            // Ends on stopEncodeAac() or when a newer session has replaced mEncodeThread.
            while (mIsEncoding && mEncodeThread == self) {
                int read = audioRecord.read(pcm, 0, pcm.length);
                if (read < 0) {
                    MyLog.error("AudioEncoder: 读取音频失败 " + read);
                    break;
                }
                // Output is still drained so the encoder keeps handing on what it already holds.
                if (read == 0 || isPaused) {
                    // 暂停时丢弃读到的声音
                    drainEncoder(codec, bufferInfo, false);
                    continue;
                }
                // The chunk's first sample was recorded one chunk duration before now.
                long chunkUs = (read / BYTES_PER_FRAME) * 1000000L / SAMPLE_RATE;
                // Example: a full read of 2048 bytes is 1024 samples, 1024 * 1000000 / 44100 =
                // 23219 µs, so the chunk is stamped 23219 µs before now.
                feedEncoder(codec, bufferInfo, pcm, read, getPTSUs() - chunkUs);
                drainEncoder(codec, bufferInfo, false);
            }
            // 结束：发送结束标志，写出编码器中剩余的数据
            signalEndOfStream(codec, bufferInfo);
            // Waits for the end-of-stream buffer; if the flag could not be sent, gives up after 50
            // empty polls.
            drainEncoder(codec, bufferInfo, true);
        } catch (Exception e) {
            // Codec or recorder errors end the session; the finally block still releases both.
            MyLog.error("AudioEncoder encode error: " + e.getMessage());
        } finally {
            releaseQuietly(audioRecord, codec);
            synchronized (this) {
                // Ended on its own (read error): let the next start run.
                if (mEncodeThread == self) {
                    // Only the thread that is still current clears the fields, so a newer session
                    // started meanwhile is left running.
                    mEncodeThread = null;
                    mIsEncoding = false;
                }
            }
        }
    }

    /**
     * Queues length bytes of PCM, split over as many input buffers as needed. Each part gets the
     * chunk's time plus the duration of the samples before it.
     */
    private void feedEncoder(MediaCodec codec, MediaCodec.BufferInfo bufferInfo, byte[] pcm, int length, long ptsUs) {
        // offset walks through pcm in bytes; the loop ends when all length bytes are queued or the
        // rest is dropped.
        int offset = 0;
        while (offset < length) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                // Free input buffers by taking the output, then try once more.
                drainEncoder(codec, bufferInfo, false);
                index = codec.dequeueInputBuffer(TIMEOUT_US);
                if (index < 0) {
                    MyLog.warn("AudioEncoder: 没有可用的输入缓冲区，丢弃 " + (length - offset) + " 字节");
                    // The rest of this chunk is lost; the next read carries on.
                    return;
                }
            }
            ByteBuffer inputBuffer = codec.getInputBuffer(index);
            if (inputBuffer == null) {
                return;
            }
            // Resets position and limit, so remaining() is the buffer's full capacity.
            inputBuffer.clear();
            // Example: a capacity of 1001 with 2048 bytes left gives 1001, trimmed to 1000 below
            // so no sample is split.
            int size = Math.min(inputBuffer.remaining(), length - offset);
            // Whole samples only.
            size -= size % BYTES_PER_FRAME;
            if (size <= 0) {
                // A buffer smaller than one sample is given back empty, and the rest of the chunk
                // is dropped.
                codec.queueInputBuffer(index, 0, 0, ptsUs, 0);
                return;
            }
            inputBuffer.put(pcm, offset, size);
            // Example: a part starting at byte 1000 begins 500 samples in, 500 * 1000000 / 44100 =
            // 11337 µs after the chunk time.
            long partPts = ptsUs + (offset / BYTES_PER_FRAME) * 1000000L / SAMPLE_RATE;
            codec.queueInputBuffer(index, 0, size, monotonic(partPts), 0);
            offset += size;
        }
    }

    /**
     * Tries up to 50 times, 10 ms each, to queue an empty input buffer flagged as end of stream;
     * draining between tries frees input buffers.
     */
    private void signalEndOfStream(MediaCodec codec, MediaCodec.BufferInfo bufferInfo) {
        for (int i = 0; i < MAX_EOS_WAITS; i++) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, monotonic(getPTSUs()), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return;
            }
            drainEncoder(codec, bufferInfo, false);
        }
        MyLog.warn("AudioEncoder: 无法发送结束标志");
    }

    /**
     * Takes everything the codec has ready. With untilEndOfStream it waits for the end-of-stream
     * buffer (at most MAX_EOS_WAITS empty polls).
     */
    private void drainEncoder(MediaCodec codec, MediaCodec.BufferInfo bufferInfo, boolean untilEndOfStream) {
        int emptyPolls = 0;
        while (true) {
            // A timeout of 0 makes a plain drain return at once when nothing is ready.
            int index = codec.dequeueOutputBuffer(bufferInfo, untilEndOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Waiting gives up after 50 polls of 10 ms, about 0.5 s.
                if (!untilEndOfStream || ++emptyPolls >= MAX_EOS_WAITS) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // 添加音频轨，格式里带有编码器给出的 csd-0
                MediaUtil.getDefault().addTrack(codec.getOutputFormat(), false);
            } else if (index >= 0) {
                // The buffer is valid only until released, so its data goes to MediaUtil first.
                ByteBuffer outputBuffer = codec.getOutputBuffer(index);
                // Empty buffers, such as a bare end-of-stream buffer, are not written.
                if (outputBuffer != null && bufferInfo.size > 0) {
                    MediaUtil.getDefault().putStream(outputBuffer, bufferInfo, false);
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
            // INFO_OUTPUT_BUFFERS_CHANGED needs nothing: buffers are fetched by index.
        }
    }

    /**
     * Microseconds since the first encoded buffer, without the paused time.
     */
    private long getPTSUs() {
        // Example: a first call at 1,000,000 µs sets the start; a call at 1,500,000 µs after
        // 200,000 µs of pause returns 300,000.
        long now = System.nanoTime() / 1000L;
        if (recordingStartTime == 0) {
            recordingStartTime = now;
        }
        return now - recordingStartTime - totalPauseDuration;
    }

    /**
     * Keeps the timestamps rising: a time not after the last one becomes the last one plus 1 µs.
     */
    private long monotonic(long ptsUs) {
        // Example: the very first chunk gets 0 - 23219 = -23219 µs from encodeLoop; that is not
        // after -1, so it becomes 0.
        if (ptsUs <= lastAudioPts) {
            ptsUs = lastAudioPts + 1;
        }
        lastAudioPts = ptsUs;
        return ptsUs;
    }

    private void releasePrepared() {
        // Callers hold the lock, as prepare() and releaseEncoder() both do.
        releaseQuietly(mAudioRecord, mMediaCodec);
        mAudioRecord = null;
        mMediaCodec = null;
    }

    private static void releaseQuietly(AudioRecord audioRecord, MediaCodec codec) {
        if (audioRecord != null) {
            try {
                // stop() runs only while recording; its errors are logged and release() still
                // follows.
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
            } catch (Exception e) {
                MyLog.error("AudioEncoder stop AudioRecord error: " + e.getMessage());
            }
            try {
                audioRecord.release();
            } catch (Exception e) {
                MyLog.error("AudioEncoder release AudioRecord error: " + e.getMessage());
            }
        }
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                // Not started yet: nothing to stop.
            }
            try {
                codec.release();
            } catch (Exception e) {
                MyLog.error("AudioEncoder release codec error: " + e.getMessage());
            }
        }
    }
}
