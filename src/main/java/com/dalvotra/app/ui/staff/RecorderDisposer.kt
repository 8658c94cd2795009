package com.dalvotra.app.ui.staff

import androidx.compose.runtime.DisposableEffectResult

// Abandons any in-flight recording and stops playback when the room leaves.
class RecorderDisposer(private val recorder: VoiceRecorder) : DisposableEffectResult {
    override fun dispose() {
        // Cancel drops any unfinished recording, and playback is stopped too.
        recorder.cancel()
        ChatPlayer.stop()
    }
}
