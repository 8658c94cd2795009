package com.dalvotra.app.ui.trip

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.collections.emptyList

/** In-memory stop-reason state. */
internal class StopDraft {
    /** Currently-selected reason code, or null. */
    var reason by mutableStateOf<String?>(null)
    /**
     * Empty string, never null, is the cleared state.
     */
    var comment by mutableStateOf("")
    val media: SnapshotStateList<StopMediaDraft> = mutableStateListOf()  // attached media
    /** Id of the active send attempt (null after reset). */
    var sentRef by mutableStateOf<Long?>(null)
    /** Per-item ids of a previously (partially) sent event. */
    var sentMedia by mutableStateOf<List<Pair<StopMediaDraft, Long?>>>(emptyList())
    /** The just-sent event's media kept with thumbnails; not cleared by reset(). */
    var lastSent by mutableStateOf<List<SentStopMedia>>(emptyList())
    /**
     * Resets every field except lastSent; media is emptied in place, so holders of that same list
     * see it cleared.
     */
    fun reset() { reason = null; comment = ""; media.clear(); sentRef = null; sentMedia = emptyList() }
}
