package com.oblezo.bluelight.util

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

/**
 * The light part's short sounds, in one SoundPool made at start-up.
 */
object SoundPoolUtil {
    var soundPool: SoundPool? = null
        private set

    @JvmStatic
    fun Init(context: Context?) {
        if (context == null || soundPool != null) {
            return
        }
        soundPool = SoundPool.Builder()
            .setMaxStreams(2)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build())
            .build()
    }
}
