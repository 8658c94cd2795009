package com.dalvotra.app.ui.staff

// Passes a captured camera file on to shot() together with the room's scope and preview state.
internal class ShotCallback(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val preview: androidx.compose.runtime.MutableState<java.io.File?>,
) : (java.io.File) -> Unit {
    /**
     * Scope and preview are fixed when constructed; only the file changes per call.
     */
    override fun invoke(file: java.io.File) {
        shot(scope, preview, file)
    }
}
