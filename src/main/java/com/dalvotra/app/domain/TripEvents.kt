package com.dalvotra.app.domain

import com.dalvotra.app.data.api.CurrentTripResponse

/** Diffs two trip snapshots into [TripEvent]s. */
object TripEvents {

    private val CLOSED = setOf("completed", "cancelled")

    fun diff(old: CurrentTripResponse?, new: CurrentTripResponse, closedByDriver: Set<Int> = emptySet()): List<TripEvent> {
        if (old == null) return emptyList()  // first snapshot seen — nothing to diff against
        val out = mutableListOf<TripEvent>()

        // Carrier assigned a vehicle (or changed it).
        val oldVehicle = old.vehicle
        val newVehicle = new.vehicle
        // Fires when a vehicle appears or its id changes; a vehicle going away fires nothing.
        if (newVehicle != null && newVehicle.id != oldVehicle?.id) {
            out += TripEvent.VehicleAssigned(newVehicle.plate)
        }

        val oldTrip = old.trip
        val newTrip = new.trip
        val sameTrip = oldTrip != null && newTrip != null && oldTrip.id == newTrip.id
        // A live trip vanished (null, or replaced) or got cancelled — unless the driver closed it himself.
        val ended = oldTrip != null && oldTrip.stage !in CLOSED && (!sameTrip || newTrip?.stage == "cancelled")
        if (ended && oldTrip!!.id !in closedByDriver) {
            out += TripEvent.TripCancelled
        }

        // The remaining signals compare against the old trip only when it is the same one.
        if (newTrip != null && newTrip.stage != "cancelled") {
            // A different trip counts as having no prior stage, so its current stage fires afresh.
            val oldStage = if (sameTrip) oldTrip!!.stage else null

            if (newTrip.stage == "loading_confirmed" && oldStage != "loading_confirmed") {
                out += TripEvent.LoadingConfirmed
            }
            if (newTrip.stage == "loading_rejected" && oldStage != "loading_rejected") {
                out += TripEvent.LoadingRejected(newTrip.loading_reject_reason?.takeIf { it.isNotBlank() })
            }

            val oldMoneyIssued = if (sameTrip) oldTrip!!.money_issued_at else null
            if (newTrip.money_issued_at != null && oldMoneyIssued == null) {
                // A missing amount or currency becomes an empty string instead of dropping the
                // event.
                val amount = plainAmount(newTrip.money_amount ?: "")
                out += TripEvent.MoneyIssued(amount, newTrip.money_currency ?: "")
            }
        }
        return out
    }

    /** Drops an all-zero fraction: "200.00" → "200"; "14.50" stays as is. */
    fun plainAmount(amount: String): String {
        val dot = amount.indexOf('.')
        if (dot < 0) return amount
        return if (amount.substring(dot + 1).all { it == '0' }) amount.substring(0, dot) else amount
    }
}
