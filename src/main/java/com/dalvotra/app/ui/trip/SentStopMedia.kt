package com.dalvotra.app.ui.trip

/** A sent stop's medium paired with the local thumbnail path (if any). */
internal data class SentStopMedia(
    val media: StopMediaDraft,
    val thumb: String?,
    val outboxId: Long?,
)
