package com.dalvotra.app.domain

/**
 * Decides where a driver goes when removed from a backhaul route
 * (ulugchat / tashkent arms).
 *
 * The outcome is decided by the server's answer (the 404 roster),
 * never by the client's own verdict about the network.
 */
object UlugchatRemoval {

    /** Backhaul ribbon cap. */
    const val RIBBON_MAX = 50

    /** Which ledgers a driver waits in. A driver may be in several arms at
     *  once, so [place] takes a list, not one kind. */
    enum class Place { ULUGCHAT, TASHKENT, BOTH }

    /** Both arms listed gives [Place.BOTH]; only tashkent gives
     *  [Place.TASHKENT]; anything else counts as ulugchat. */
    fun place(kinds: List<String>): Place {
        val ulugchat = "ulugchat" in kinds
        val tashkent = "tashkent" in kinds
        // An empty list, or one naming neither arm, falls through to ULUGCHAT. Only membership is
        // checked, so repeated names change nothing.
        return when {
            ulugchat && tashkent -> Place.BOTH
            tashkent -> Place.TASHKENT
            else -> Place.ULUGCHAT
        }
    }

    /** `removal_failed` is LEDGER vocabulary — the arm recorded it
     *  after removing from one leg. The same status string also arrives in
     *  `reason_code` when the whole call failed. Only the latter may become
     *  the translation key. [queued] = how many legs actually came off. */
    fun fieldAfterFail(field: String, code: String, queued: Int): String =
        if (field.isEmpty() && queued == 0) code else field

    /** 404 means "gone from THIS ledger". A 404 that carries no reason_code
     *  counts as a missing route, so it is not silently read as success. */
    fun isMissingRoute(status: Int, code: String?): Boolean =
        status == 404 && code.isNullOrEmpty()

    /** How long a driver has stood, in the largest whole unit plus its
     *  remainder. Unknown (no usable time) shows no clock. */
    fun stood(sinceIso: String?, nowMs: Long): Stood {
        // A null from minutesAgo means there is no usable time, so no clock is shown.
        val min = StaffText.minutesAgo(sinceIso, nowMs)
            ?: return Stood.Unknown
        return when {
            // A negative count also lands here unchanged.
            min < 60 -> Stood.Minutes(min.toLong())
            // Hours run up to 47 h 59 min and days start at 48 h. For example, 130 min gives
            // Hours(2, 10) and 3000 min gives Days(2, 2).
            min / 60 < 48 -> Stood.Hours(min / 60L, min % 60L)
            else -> Stood.Days(min / 60L / 24L, min / 60L % 24L)
        }
    }

    /**
     * Sealed, so a `when` over Stood must handle all four cases.
     */
    sealed interface Stood {
        data object Unknown : Stood
        data class Minutes(val min: Long) : Stood
        /** [min] is remainder minutes (0..59). */
        data class Hours(val h: Long, val min: Long) : Stood
        /** [h] is remainder hours (0..23). */
        data class Days(val d: Long, val h: Long) : Stood
    }
}
