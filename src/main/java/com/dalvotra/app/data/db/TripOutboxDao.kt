/*
 * Queues trip events in oldest-first order: rows are inserted, later given coordinates or a server
 * trip id, counted on each failed attempt, and deleted by id.
 */
package com.dalvotra.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TripOutboxDao {
    @Query("SELECT * FROM trip_outbox ORDER BY occurredAt ASC")
    fun observe(): Flow<List<TripOutboxEntity>>

    @Query("SELECT * FROM trip_outbox ORDER BY occurredAt ASC")
    suspend fun all(): List<TripOutboxEntity>

    @Insert
    suspend fun insert(item: TripOutboxEntity): Long

    @Insert
    suspend fun insertAll(items: List<TripOutboxEntity>): List<Long>

    /**
     * Writes the same coordinates to every listed row, and an empty ids list updates nothing.
     */
    @Query("UPDATE trip_outbox SET latitude=:lat, longitude=:lon WHERE id IN (:ids)")
    suspend fun setLocation(ids: List<Long>, lat: Double, lon: Double)

    // Gives the newest start event without a trip id the given server trip id.
    @Query("UPDATE trip_outbox SET tripId=:tripId WHERE id=(SELECT id FROM trip_outbox WHERE action='start' AND tripId IS NULL ORDER BY occurredAt DESC LIMIT 1)")
    suspend fun assignTrip(tripId: Int)

    /**
     * Increments attempts and overwrites lastError, keeping only the most recent message.
     */
    @Query("UPDATE trip_outbox SET attempts=attempts+1, lastError=:error WHERE id=:id")
    suspend fun failed(id: Long, error: String)

    @Query("DELETE FROM trip_outbox WHERE id=:id")
    suspend fun delete(id: Long)
}
