package com.dalvotra.app.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * What the upload screens read about an upload in progress.
 *
 * The upload belongs to a kind, not to whoever is looking at it in that
 * instant: finishing one kind does not clear the progress of another.
 */
object UploadProgress {
    /**
     * Null means no upload is on display. Everything here lives only as long as the process.
     */
    private val _state = MutableStateFlow<Upload?>(null)
    val state: StateFlow<Upload?> = _state.asStateFlow()

    /**
     * Whether the LAST upload died for lack of network rather than for any
     * other reason. In-memory, like [_state].
     *
     * Note the asymmetry: [_state] says what IS happening now; this says what
     * happened LAST. It is set by [lostNetwork] and cleared only by
     * [reachedServer].
     */
    private val _networkFailed = MutableStateFlow(false)
    val networkFailed: StateFlow<Boolean> = _networkFailed.asStateFlow()

    fun start(kind: Upload.Kind, done: Int, total: Int) {
        // Replaces whatever was shown, even another kind, and resets the byte counts to 0 and -1.
        _state.value = Upload(kind, done, total)
    }

    /** Per-file progress. The kind already shown is kept. */
    fun bytes(sent: Long, total: Long) {
        // With nothing shown, the bytes are dropped rather than creating an Upload.
        _state.update { it?.copy(bytesSent = sent, bytesTotal = total) }
    }

    /**
     * Compared by kind only, so a finish for the shown kind clears it even if a newer start of
     * that kind replaced it.
     */
    fun finish(kind: Upload.Kind) {
        // A kind that is not on display may not erase it.
        _state.update { if (it?.kind == kind) null else it }
    }

    /** A file came back from the SERVER. The server is not the network: a
     *  4xx answer still means the network worked, so this clears the flag. */
    fun reachedServer() { _networkFailed.value = false }

    /** The request never left, or left with no answer. */
    fun lostNetwork() { _networkFailed.value = true }
}
