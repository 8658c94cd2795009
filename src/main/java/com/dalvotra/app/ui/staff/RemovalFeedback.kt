/*
 * Plays a tone and a vibration pattern to signal that a removal succeeded or failed. Both public
 * calls go through two private helpers, and any exception thrown inside those helpers is caught
 * and dropped.
 */
package com.dalvotra.app.ui.staff

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Audio + haptic feedback for the removal flow.
 */
object RemovalFeedback {

    /** A short acknowledge tone + a light pulse. */
    fun success(context: Context) {
        beep(ToneGenerator.TONE_PROP_ACK, 200)
        // Pattern alternates off and on durations in milliseconds: no delay, then 120 ms of
        // vibration.
        vibrate(context, longArrayOf(0, 120))
    }

    /** A longer error tone + three strong pulses. */
    fun fail(context: Context) {
        beep(ToneGenerator.TONE_SUP_ERROR, 600)
        // No delay, then three 200 ms pulses separated by 120 ms pauses, 840 ms in total.
        vibrate(context, longArrayOf(0, 200, 120, 200, 120, 200))
    }

    private fun beep(tone: Int, ms: Int) {
        runCatching {
            // Volume 90 on the 0 to 100 scale, played on the notification stream.
            val gen = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
            gen.startTone(tone, ms)
            // Release after the tone has finished playing.
            Handler(Looper.getMainLooper()).postDelayed({ gen.release() }, ms + 200L)
        }
    }

    private fun vibrate(context: Context, pattern: LongArray) {
        runCatching {
            val vibrator: Vibrator? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    context.getSystemService(VibratorManager::class.java)?.defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    context.getSystemService(Vibrator::class.java)
                }
            // Repeat index -1 plays the pattern once, and a null vibrator skips vibration.
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, -1))
        }
    }
}
