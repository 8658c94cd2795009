package com.dalvotra.app.ui.staff

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/**
 * Records one voice message at a time from the microphone into an AAC (.m4a) file, for the chat's
 * hold-to-talk button. A host without a microphone sets [standIn], which writes the recording.
 */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    /** Starts recording into [target], for at most [maxSec] seconds; false when the microphone could not start. */
    fun start(target: File, maxSec: Int): Boolean {
        cancel()
        target.parentFile?.mkdirs()
        val standIn = standIn
        val started = if (standIn != null) {
            runCatching { standIn(target) }.isSuccess
        } else {
            val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
            recorder = r
            runCatching {
                r.setAudioSource(MediaRecorder.AudioSource.MIC)
                r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                r.setMaxDuration(maxSec * 1000)
                r.setOutputFile(target.absolutePath)
                r.prepare()
                r.start()
            }.isSuccess
        }
        file = target
        startedAt = SystemClock.elapsedRealtime()
        if (!started) cancel()
        return started
    }

    /** Stops and keeps the file: its length in whole seconds (at least 1), or null when nothing was recorded. */
    fun stop(): Int? {
        val kept = file ?: return null
        // A recorder that reached its maximum has stopped by itself; stopping it again throws.
        val ok = recorder?.let { r -> runCatching { r.stop() }.isSuccess || kept.length() > 0 } ?: kept.exists()
        release()
        file = null
        if (!ok) {
            kept.delete()
            return null
        }
        return ((SystemClock.elapsedRealtime() - startedAt) / 1000).toInt().coerceAtLeast(1)
    }

    /** Stops and deletes what was recorded. */
    fun cancel() {
        recorder?.let { runCatching { it.stop() } }
        release()
        file?.delete()
        file = null
    }

    private fun release() {
        recorder?.let { runCatching { it.release() } }
        recorder = null
    }

    companion object {
        /** The microphone, where the host has none: writes a recording into the file it is given. */
        @Volatile
        var standIn: ((File) -> Unit)? = null
    }
}
