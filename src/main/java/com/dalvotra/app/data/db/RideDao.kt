/*
 * Reads and writes ride rows in Room, with Flow queries for recent and active rides and suspend
 * lookups by id or device.
 */
package com.dalvotra.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface RideDao {
    /**
     * Newest start first, 50 rows unless told otherwise.
     */
    @Query("SELECT * FROM rides ORDER BY startTime DESC LIMIT :limit")
    fun getAllRides(limit: Int = 50): Flow<List<RideEntity>>

    /**
     * Matches the literal status 'active'; if several rows match, which one LIMIT 1 returns is not
     * fixed.
     */
    @Query("SELECT * FROM rides WHERE deviceId = :deviceId AND status = 'active' LIMIT 1")
    suspend fun getActiveRide(deviceId: String): RideEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRide(ride: RideEntity): Long

    @Update
    suspend fun updateRide(ride: RideEntity)

    @Query("SELECT * FROM rides WHERE id = :id")
    suspend fun getRideById(id: Int): RideEntity?

    @Query("SELECT * FROM rides WHERE status = 'active'")
    fun getActiveRides(): Flow<List<RideEntity>>
}
