/*
 * Reads and writes the driver's registration as a single row whose id is 1, and every query string
 * filters on id = 1. The row is created or replaced whole through the REPLACE inserts. The
 * targeted UPDATE queries then change one field group at a time, and observe emits the row again
 * whenever Room sees the table change.
 */
package com.dalvotra.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface DriverRegistrationDao {

    /**
     * Returns null when no registration row exists yet, for example before the first save or after
     * clear.
     */
    @Query("SELECT * FROM driver_registration WHERE id = 1")
    suspend fun get(): DriverRegistrationEntity?

    /** Наблюдение за записью регистрации. */
    @Query("SELECT * FROM driver_registration WHERE id = 1")
    fun observe(): Flow<DriverRegistrationEntity?>

    /**
     * REPLACE deletes any row with the same id and inserts the new one, so the entity must carry
     * id 1 to be seen by the id = 1 queries.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: DriverRegistrationEntity)

    /** The same REPLACE write as [upsert], under the name saveRegistration calls. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: DriverRegistrationEntity)

    @Update
    suspend fun update(entity: DriverRegistrationEntity)

    /** Отмечает, какие фото уже загружены. */
    @Query("UPDATE driver_registration SET passportUploaded = :passport, selfieUploaded = :selfie WHERE id = 1")
    suspend fun markUploaded(passport: Boolean, selfie: Boolean)

    /** Текущий шаг заполнения. */
    @Query("UPDATE driver_registration SET step = :step WHERE id = 1")
    suspend fun setStep(step: String)

    @Query("UPDATE driver_registration SET photoMissing = :kind WHERE id = 1")
    suspend fun setPhotoMissing(kind: String)

    @Query("UPDATE driver_registration SET errorCode = :code WHERE id = 1")
    suspend fun setErrorCode(code: String)

    /** Отмечает, загружен ли снимок обратной стороны документа. */
    @Query("UPDATE driver_registration SET docBackUploaded = :uploaded WHERE id = 1")
    suspend fun markBackUploaded(uploaded: Boolean)

    /**
     * now defaults to the current wall-clock time, so passing only the status still moves
     * updatedAt.
     */
    @Query("UPDATE driver_registration SET status = :status, updatedAt = :now WHERE id = 1")
    suspend fun setStatus(status: String, now: Long = System.currentTimeMillis())

    @Query("UPDATE driver_registration SET submitError = :message, submitErrorFatal = :fatal WHERE id = 1")
    suspend fun setSubmitError(message: String, fatal: Boolean)

    /** Применяет статус, serverId и причину отказа, полученные с сервера; submittedAt не меняется. */
    @Query(
        "UPDATE driver_registration SET status = :status, serverId = :serverId, " +
            "rejectionReason = :rejectionReason, updatedAt = :now WHERE id = 1"
    )
    suspend fun applyServerState(
        status: String,
        serverId: Int?,
        rejectionReason: String,
        now: Long = System.currentTimeMillis(),
    )

    @Query("DELETE FROM driver_registration WHERE id = 1")
    suspend fun clear()
}
