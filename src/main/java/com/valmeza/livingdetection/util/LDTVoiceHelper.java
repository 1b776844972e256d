/*
 * Preloads every audio file in one asset directory into a SoundPool and plays them by name as
 * spoken prompts. The constructor keys each sound ID by its file name without the extension, and
 * playByTitleEnum maps prompt enums to those names. playByName stops the previous stream before
 * starting the next, so at most one prompt sounds at a time. ReleaseAllVoice unloads every sound
 * and releases the pool, which ends its use.
 */
package com.valmeza.livingdetection.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.EsLivingTitle;

import java.util.HashMap;
import java.util.Map;

public class LDTVoiceHelper implements SoundPool.OnLoadCompleteListener {

    private SoundPool mSoundPool = null;
    private Map<String,Integer> mVoiceSoundIDs = null;
    private boolean mIsLoadSuccess = false;
    private int mLastPlayStream = -1;

    public LDTVoiceHelper(Context context,String voiceRelativePath){
        mVoiceSoundIDs = new HashMap<>();
        //创建SoundPool对象，指定流类型，最大音频数量和默认质量，API21以后，需要设置AudioAttributes
        AudioAttributes aab = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();

        // Up to 100 streams may play at once, though playByName keeps only one prompt active.
        mSoundPool = new SoundPool.Builder().setMaxStreams(100).setAudioAttributes(aab).build();

        //获取音频文件
        String[] fileList = null;
        AssetFileDescriptor afd = null;
        try{
            fileList = context.getAssets().list(voiceRelativePath);
            for (String fileName:fileList){
                // load returns a sound ID at once while decoding continues in the background.
                afd = context.getAssets().openFd(voiceRelativePath+"/"+fileName);
                Integer soundID = mSoundPool.load(afd,1);
                afd.close();
                // For example, "blink.mp3" is stored under "blink". A name with no dot makes
                // substring throw, and the catch below then skips every remaining file but keeps
                // those already loaded.
                mVoiceSoundIDs.put(fileName.substring(0,fileName.lastIndexOf('.')),soundID);
            }
        }catch (Exception e){
            MyLog.error("\u52a0\u8f7d\u97f3\u9891\u6587\u4ef6\u5f02\u5e38"+e.getMessage());
        }


        mSoundPool.setOnLoadCompleteListener(this);
    }

    /**
     * 音频解析加载完成回调
     * @param soundPool
     * @param sampleId
     * @param status
     */
    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
    }

    public void ReleaseAllVoice(){
        if (mSoundPool == null) return;
        for (Integer soundID : mVoiceSoundIDs.values()) {
            mSoundPool.unload(soundID);
        }
        mSoundPool.release();
    }

    /**
     * 播放音频
     * @param voiceName
     */
    public void playByName(String voiceName){
        // While the global audio flag is off nothing plays, and the previous stream keeps running.
        if (EsLivingDetectionManager.s_isPlayAudio) {
            Integer voiceID = null;

            //停止上一次播放音频
            if (mLastPlayStream != -1) {
                mSoundPool.stop(mLastPlayStream);
                mLastPlayStream = -1;
            }

            //开始播放本次语音
            voiceID = mVoiceSoundIDs.get(voiceName);
            if (voiceID != null) {
                // Plays at full volume on both channels, with priority 1, no loop and normal rate;
                // an unknown name leaves silence, because the previous stream was already stopped.
                mLastPlayStream = mSoundPool.play(voiceID, 1.0f, 1.0f, 1, 0, 1.0f);
            }
        }
    }

    public void playByTitleEnum(EsLivingTitle.LivingTitleEnum titleEnum){
        // Each case name must match an asset file's base name; constants without a case play
        // nothing.
        switch (titleEnum) {
            case BLINK:
                playByName("blink");
                break;
            case CLOSE_SCREEN:
                playByName("closeScreen");
                break;
            case FARAWAY_SCREEN:
                playByName("farawayScreen");
                break;
            case GOOD:
                playByName("good");
                break;
            case MUCH_FACE:
                playByName("muchFace");
                break;
            case NOD:
                playByName("nod");
                break;
            case OPEN_MOUSE:
                playByName("openMouse");
                break;
            case SHAKE_HEAD:
                playByName("shakeHead");
                break;
            case STAY:
                playByName("stay");
                break;
            case ENV_LIGHT:
                playByName("envLight");
                break;
            default:break;
        }
    }
}
