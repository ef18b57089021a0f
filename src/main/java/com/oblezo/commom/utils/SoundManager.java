package com.oblezo.commom.utils;

import android.media.AudioAttributes;
import android.media.SoundPool;

import com.blankj.utilcode.util.Utils;
import com.velmetec.videotrans.R;

/**
 * Plays the app's short sounds (the camera shutter) through one SoundPool, loaded once with the
 * application's context.
 */
public class SoundManager {
    private static SoundManager instance;

    private final SoundPool soundPool;
    private int soundCamera;

    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    private SoundManager() {
        soundPool = new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
        soundCamera = soundPool.load(Utils.getApp(), R.raw.camera, 1);
    }

    public void playSound_camera() {
        soundPool.play(soundCamera, 1f, 1f, 1, 0, 1f);
    }
}
