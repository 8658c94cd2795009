package com.dalvotra.app.ui.trip

/** A medium attached to a stop draft. */
internal data class StopMediaDraft(
    val kind: String,
    val path: String,
    val durationSec: Int?,
)
