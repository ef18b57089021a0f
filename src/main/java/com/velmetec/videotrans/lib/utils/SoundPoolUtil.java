/*
 * Process-wide holder for one SoundPool preloaded with a click sound and a camera sound. Init must
 * run before getInstance, and later Init calls are ignored, so the first Context is the one kept.
 */
package com.velmetec.videotrans.lib.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.velmetec.videotrans.R;

public class SoundPoolUtil {

    public static final int RING_CLICK = 1;
    public static final int RING_CAMERA = 2;

    private SoundPool soundPool;
    private static SoundPoolUtil soundPoolUtil;
    /**
     * The instance initializer block runs before this constructor body, so soundPool already
     * exists when load is called here.
     */
    private SoundPoolUtil(Context context) {
        soundClick = soundPool.load(context, R.raw.ring, 1);
        soundCamera = soundPool.load(context, R.raw.camera, 1);
    }
    int soundClick ,soundCamera;

    public static SoundPoolUtil getInstance(){
        if (soundPoolUtil == null) {
            throw new RuntimeException("must call Init to create instance first");
        }
        return soundPoolUtil;
    }

    public static void Init(Context context){
        if (soundPoolUtil != null) {
            return;
        }

        soundPoolUtil = new SoundPoolUtil(context);
    }

    public void play(int type){
        // Any type other than RING_CAMERA, including unknown values, falls back to the click
        // sound.
        int number =type == RING_CAMERA ? soundCamera : soundClick;

        Log.d("tag", "number ="+number);
        // Plays at full left and right volume, with no looping and at normal rate.
        soundPool.play(number, 1, 1, 0, 0, 1);

    }

    {                            // SoundPool具有自动管理和回收的功能
        soundPool = new SoundPool(1,                  // 第一个参数为同时播放数据流的最大个数
                AudioManager.STREAM_SYSTEM,   // 第二参数为流的类型
                0);                           // 最后一个参数src-quality为音频质量，0为默认,暂无效果

    }


}
