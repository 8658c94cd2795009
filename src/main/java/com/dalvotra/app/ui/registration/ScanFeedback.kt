package com.dalvotra.app.ui.registration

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
 * The confirmation of a *captured* shot: one sound and a light vibration. Best-effort —
 * any device that can't produce a tone or vibration is skipped silently.
 */
object ScanFeedback {

    fun success(context: Context) {
        beep()
        vibrate(context)
    }

    private fun beep() {
        runCatching {
            // Volume 90 on a 0–100 scale. Tone creation can throw on some devices, and runCatching
            // keeps that from interrupting the capture.
            val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
            tone.startTone(ToneGenerator.TONE_PROP_ACK, 200)
            // Release once the tone has finished.
            Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, 400)
        }
    }

    private fun vibrate(ctx: Context) {
        runCatching {
            // VibratorManager exists only from API 31 (S). Older releases use Vibrator directly.
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
            } else {
                ctx.getSystemService(Vibrator::class.java)
            }
            vibrator?.vibrate(VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }
}
