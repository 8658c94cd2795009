/*
 * Checks when WatchPlan.decide asks to watch the trip, given the server's trip and the stage
 * passed beside it.
 */
package com.dalvotra.app.domain

import com.dalvotra.app.data.api.TripDto
import org.junit.Assert.assertEquals
import org.junit.Test

class WatchPlanTest {
    /**
     * Holds the first three arguments fixed so only the trip and the stage vary.
     */
    private fun plan(trip: TripDto?, stage: String?) = WatchPlan.decide("approved", false, true, trip, stage)

    @Test
    fun watchesTheTripOnlyWhileTheServerStillOwesAnAnswer() {
        val confirmedUnstamped = TripDto(id = 1, stage = "in_transit")
        val emptyRunStarted = TripDto(id = 1, stage = "unloaded", loading_confirmed_at = "2026-01-01", empty_started_at = "2026-01-02")
        val settled = TripDto(id = 1, stage = "unloaded", loading_confirmed_at = "2026-01-01")

        assertEquals(setOf(Watch.TRIP), plan(confirmedUnstamped, "in_transit"))
        assertEquals(setOf(Watch.TRIP), plan(emptyRunStarted, "unloaded"))
        // An unloaded trip with loading confirmed and no empty run started needs no watch, and
        // neither does the in_transit trip once the stage passed is completed.
        assertEquals(emptySet<Watch>(), plan(settled, "unloaded"))
        assertEquals(emptySet<Watch>(), plan(confirmedUnstamped, "completed"))
    }
}
