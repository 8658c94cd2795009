/*
 * Stores GPS points in the locations table and tracks which have been sent. Unsynced points are
 * read oldest first and flagged by id through markAsSynced. Only flagged points older than a
 * cutoff are pruned.
 */
package com.dalvotra.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LocationDao {
    /**
     * Returns the row id of the written row; REPLACE overwrites a row that has the same primary
     * key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLocation(location: LocationEntity): Long
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLocations(locations: List<LocationEntity>)
    
    @Query("SELECT * FROM locations WHERE isSynced = 0 ORDER BY timestamp ASC")
    suspend fun getUnsyncedLocations(): List<LocationEntity>
    
    @Query("SELECT * FROM locations ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLatest(): LocationEntity?
    
    @Query("SELECT COUNT(*) FROM locations WHERE isSynced = 0")
    suspend fun getUnsyncedCount(): Int

    @Query("SELECT COUNT(*) FROM locations")
    suspend fun getTotalCount(): Int
    
    @Query("UPDATE locations SET isSynced = 1 WHERE id IN (:ids)")
    suspend fun markAsSynced(ids: List<Int>)
    
    @Query("SELECT * FROM locations WHERE rideId = :rideId ORDER BY timestamp DESC LIMIT :limit")
    suspend fun getLocationsByRide(rideId: Int, limit: Int = 1000): List<LocationEntity>
    
    /**
     * Unsynced rows survive regardless of age: a week-old point that was never flagged stays until
     * markAsSynced marks it.
     */
    @Query("DELETE FROM locations WHERE isSynced = 1 AND timestamp < :olderThan")
    suspend fun deleteOldSyncedLocations(olderThan: Long)

    @Query("DELETE FROM locations WHERE id IN (:ids)")
    suspend fun deleteLocationsByIds(ids: List<Long>)

    @Query("DELETE FROM locations")
    suspend fun clearAll()
}
