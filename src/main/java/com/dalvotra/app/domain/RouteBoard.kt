package com.dalvotra.app.domain

import kotlin.math.roundToInt

/**
 * Pure view rules for route display.
 */
object RouteBoard {

    /** Slot id of the off-route selection. */
    const val OFF_ROUTE = "off"

    /** Anything other than "loaded" or "empty" stays unknown. */
    enum class Load { LOADED, EMPTY, UNKNOWN }

    fun load(raw: String?): Load = when (raw) {
        "loaded" -> Load.LOADED
        "empty" -> Load.EMPTY
        else -> Load.UNKNOWN
    }

    /** Off-route stays selected only while it's offered; an unknown or missing
     *  selection falls back to the last slot. */
    fun selected(slotIds: List<String>, wanted: String?, hasOffRoute: Boolean): String? = when {
        // Checked before slot membership because "off" is never among slotIds; without hasOffRoute
        // it falls back.
        wanted == OFF_ROUTE && hasOffRoute -> OFF_ROUTE
        // Returns null when slotIds is empty.
        wanted == null || wanted !in slotIds -> slotIds.lastOrNull()
        else -> wanted
    }

    /** "ulc-tas" to ("ulc", "tas"); null unless the id has exactly two non-blank
     *  parts separated by '-'. */
    fun roadEnds(slotId: String): Pair<String, String>? {
        val parts = slotId.split('-')
        // "a-b-c" gives three parts and "-tas" a blank part; both yield null.
        if (parts.size != 2 || parts.any { it.isBlank() }) return null
        return parts[0] to parts[1]
    }

    enum class AgeUnit { MINUTES, HOURS, DAYS }

    /** Minutes → a whole number + unit. */
    fun age(minutes: Int): Pair<Int, AgeUnit> = when {
        minutes < 60 -> minutes to AgeUnit.MINUTES
        // Rounds half up: 90 minutes gives 2 hours, and 1410 gives 24 HOURS, not 1 day.
        minutes < 24 * 60 -> (minutes / 60f).roundToInt() to AgeUnit.HOURS
        else -> (minutes / (24f * 60f)).roundToInt() to AgeUnit.DAYS
    }

    /**
     * Scroll offset needed to show slot [index], given its [slotPx] width,
     * [edgePx] of padding, the [viewportPx] width and the current [currentPx]
     * offset. Null when the slot is already whole in view.
     */
    fun scrollToShow(index: Int, slotPx: Int, edgePx: Int, viewportPx: Int, currentPx: Int): Int? {
        val slotLeft = index * slotPx
        // Padding counts on both sides; index 3, slot 100, edge 8 gives 300..416.
        val slotRight = slotLeft + slotPx + edgePx * 2
        return when {
            slotLeft < currentPx -> slotLeft
            // Aligns the slot's right edge with the viewport's; viewport 200 at 0 with slot right
            // 416 gives 216.
            slotRight > currentPx + viewportPx -> slotRight - viewportPx
            else -> null
        }
    }

    /**
     * Where a scrubber thumb sits: [valuePx] of [maxPx] of scroll mapped onto
     * [parts] snap points, clamped to the real range.
     */
    fun scrollPart(valuePx: Int, maxPx: Int, parts: Int = 3): Int =
        if (maxPx <= 0 || parts <= 1) 0
        else ((valuePx / maxPx.toFloat()) * (parts - 1)).roundToInt().coerceIn(0, parts - 1)

    sealed interface Note {
        data class Zone(val name: String) : Note
        data class KmToUlugchat(val km: Int) : Note
        data class KmToTashkent(val km: Int) : Note
        data class Speed(val kmh: Int) : Note
        /** True when heading toward Ulugʻchat. */
        data class Toward(val ulugchat: Boolean) : Note
        object Standing : Note
        object UnknownLoad : Note
        data class OffRoute(val km: Int) : Note
        data class OldPoint(val minutes: Int) : Note
    }

    /**
     * The tiny facts itemised under a vehicle. [dest] picks whose km counts;
     * absent means the Ulugʻchat distance [kmUlc].
     * Off-route is reported regardless of destination.
     */
    fun notes(
        zone: String?,
        kmUlc: Int?,
        offKm: Int?,
        load: String?,
        stale: Boolean,
        moving: Boolean,
        speed: Int?,
        ageMin: Int?,
        toward: String?,
        dest: String? = null,
        kmDest: Int? = null,
    ): List<Note> = buildList {
        if (!zone.isNullOrBlank()) add(Note.Zone(zone))
        // Any non-null dest uses kmDest, even when kmDest is null, with no fallback to kmUlc.
        val km = if (dest != null) kmDest else kmUlc
        when {
            // Off-route replaces the km note, so at most one of them appears.
            offKm != null -> add(Note.OffRoute(offKm))
            // Zero or negative km is omitted; only "tas" counts as Tashkent, and any other dest is
            // labelled Ulugʻchat.
            km != null && km > 0 -> add(
                if (dest == "tas") Note.KmToTashkent(km) else Note.KmToUlugchat(km),
            )
        }
        if (load(load) == Load.UNKNOWN) add(Note.UnknownLoad)
        // A stale point hides speed and direction; a missing age shows as 0 minutes.
        if (stale) add(Note.OldPoint(ageMin ?: 0))
        else {
            // A moving vehicle with no speed is shown as standing.
            add(if (moving && speed != null) Note.Speed(speed) else Note.Standing)
            if (toward == "ulc") add(Note.Toward(true))
            else if (toward == "tas") add(Note.Toward(false))
        }
    }
}
