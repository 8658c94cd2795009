/*
 * Defines the Room rides table, where a new ride starts with status 'active', no end time, empty
 * location texts and no server id.
 */
package com.dalvotra.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "rides")
data class RideEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val serverId: Int? = null,
    val deviceId: String,
    val driverName: String,
    val startTime: Long,
    val endTime: Long? = null,
    val startLocation: String = "",
    val endLocation: String = "",
    val status: String = "active",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
