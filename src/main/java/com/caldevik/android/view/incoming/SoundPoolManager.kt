package com.caldevik.android.view.incoming

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool

/**
 * Holds the one SoundPool that call screens play their sounds through.
 */
object SoundPoolManager {

    var soundPool: SoundPool? = null
        private set

    fun initialize(context: Context) {
        if (soundPool == null) {
            soundPool = SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0)
        }
    }
}
