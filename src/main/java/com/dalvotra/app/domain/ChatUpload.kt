package com.dalvotra.app.domain

/**
 * The sequencing for uploading one outbox file, as a pure function over injected effects so it is
 * testable without Android or network.
 */
object ChatUpload {
    /** What asking for a place to upload produced. */
    sealed interface Slot {
        /** A place to put the bytes; [id] is reported once they are put. */
        data class Upload(val id: Long, val url: String, val contentType: String) : Slot

        /** The attachment was already sent: put nothing. */
        data object AlreadySent : Slot

        /** The upload was refused, with an optional message. */
        data class Refused(val message: String?) : Slot
    }

    sealed interface Outcome {
        /** The attachment was sent. */
        data object Sent : Outcome

        data class Failed(val message: String?) : Outcome

        /** [run]'s liveness check failed while an effect was in flight: report nothing. */
        data object Abandoned : Outcome
    }

    /**
     * Drives one attachment to an outcome. [alive] is checked before the slot is requested and again
     * after each effect; once it is false the result is [Outcome.Abandoned]. [put] reports whether the
     * bytes were uploaded; [done] receives the slot id and returns an error message, or null on success.
     */
    suspend fun run(
        alive: () -> Boolean,
        slot: suspend () -> Slot,
        put: suspend (Slot.Upload) -> Boolean,
        done: suspend (Long) -> String?,
    ): Outcome {
        if (!alive()) return Outcome.Abandoned
        val s = slot()
        if (!alive()) return Outcome.Abandoned
        return when (s) {
            is Slot.Refused -> Outcome.Failed(s.message)
            Slot.AlreadySent -> Outcome.Sent
            is Slot.Upload -> {
                val uploaded = put(s)
                if (!alive()) {
                    Outcome.Abandoned
                } else if (!uploaded) {
                    Outcome.Failed(null)
                } else {
                    done(s.id)?.let { Outcome.Failed(it) } ?: Outcome.Sent
                }
            }
        }
    }
}
