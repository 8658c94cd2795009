package com.dalvotra.app.ui.trip

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.dalvotra.app.data.api.StopMediaLimitsDto

// Re-runs StopSheet with the captured arguments when its scope recomposes.
internal class StopSheetContent(
    private val draft: StopDraft,
    private val photos: List<String>,
    private val limits: StopMediaLimitsDto,
    private val videos: List<StopVideoDto>,
    private val isSaving: Boolean,
    private val progress: Float?,
    private val format: (Int, Array<out Any?>) -> String,
    private val tint: Color,
    private val onSend: () -> Unit,
    private val onCancel: () -> Unit,
    private val onPhotoClick: () -> Unit,
    private val onVideoClick: () -> Unit
) {
    /**
     * Forwards every captured value unchanged, so calling the same instance again redraws the same
     * draft, progress and saving state; new values need a new StopSheetContent instance.
     */
    @Composable
    operator fun invoke() = StopSheet(
        draft = draft,
        photos = photos,
        limits = limits,
        videos = videos,
        isSaving = isSaving,
        progress = progress,
        format = format,
        tint = tint,
        onSend = onSend,
        onCancel = onCancel,
        onPhotoClick = onPhotoClick,
        onVideoClick = onVideoClick
    )
}
