package com.dalvotra.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One queued trip event. */
@Entity(tableName = "trip_outbox")
data class TripOutboxEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val action: String,
    val tripId: Int? = null,       // server trip id (null until assigned)
    val occurredAt: Long = System.currentTimeMillis(),
    val latitude: Double? = null,
    val longitude: Double? = null,
    val routeId: Int? = null,
    val destinationText: String? = null,
    val photoPath: String? = null,
    val photoKind: String? = null,
    val note: String? = null,
    val attempts: Int = 0,
    val lastError: String = ""
)
