/*
 * Declares the Room table of position fixes, each optionally tied to a ride and marked unsynced
 * until changed.
 */
package com.dalvotra.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * SQL must use the column name isSynced, not synced, and each new instance gets a fresh random
 * clientId.
 */
@Entity(tableName = "locations")
data class LocationEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val rideId: Int?,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float?,
    val timestamp: Long,
    val clientId: String = UUID.randomUUID().toString(),
    val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "isSynced") val synced: Boolean = false,
    val deviceId: String
)
