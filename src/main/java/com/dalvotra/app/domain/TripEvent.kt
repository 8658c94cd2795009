/*
 * Sealed, so a `when` over these five cases needs no else branch.
 */
package com.dalvotra.app.domain

/** A notification-worthy change between two trip snapshots. */
sealed interface TripEvent {
    data class VehicleAssigned(val plate: String) : TripEvent
    /**
     * TripEvents passes amount through plainAmount, so "200.00" arrives as "200"; a missing
     * currency arrives empty.
     */
    data class MoneyIssued(val amount: String, val currency: String) : TripEvent
    data class LoadingRejected(val reason: String?) : TripEvent
    data object LoadingConfirmed : TripEvent
    data object TripCancelled : TripEvent
}
