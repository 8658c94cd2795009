package com.dalvotra.app.domain

import android.content.Context
import com.dalvotra.app.data.api.ApiService
import com.dalvotra.app.data.api.DeviceTokenStore
import com.dalvotra.app.data.api.DriverDto
import com.dalvotra.app.data.api.DriverEnvelope
import com.dalvotra.app.data.api.RebindRequest
import com.dalvotra.app.data.db.AppDatabase
import com.dalvotra.app.data.db.DriverRegistrationEntity
import com.google.gson.Gson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Repository(private val context: Context, internal val db: AppDatabase, private val apiService: ApiService) {

    /**
     * Rebinds this device to an existing driver by login code.
     * [RebindResult.Bound] opens the access gate, [RebindResult.Rejected] carries the
     * server's error, [RebindResult.Offline] is returned on a network failure.
     */
    suspend fun rebind(code: String): RebindResult = withContext(Dispatchers.IO) {
        try {
            // A failure while collecting the device status sends a null status instead of aborting
            // the rebind.
            val response = apiService.rebindDevice(
                RebindRequest(
                    device_id = deviceId,
                    login_code = code.trim(),
                    status = runCatching { DeviceStatusReporter.collect(context) }.getOrNull(),
                )
            )
            val body = response.body()
            // A 2xx reply without a driver or a device token is treated as a rejection, whose
            // message falls back to "HTTP 200" when the error body gives nothing.
            if (response.isSuccessful && body?.driver != null && body.device_token != null) {
                // The token and the local row are written before the access gate is set to Ok.
                DeviceTokenStore.save(context, body.device_token)
                AccountDeletionMemo.remember(context, null)
                // Store the server-supplied driver through the registration write gate.
                RegistrationWriteGate.rebind { saveRebound(body.driver) }
                AccessGate.set(context, AccessState.Ok)
                // Remember the driver's work line.
                WorkLine.remember(context, body.driver.line)
                RebindResult.Bound(body.driver.status)
            } else {
                val serverError = response.errorBody()?.string()?.let {
                    // An unparseable error body, or one without an error field, falls back to the
                    // HTTP status code.
                    runCatching { Gson().fromJson(it, DriverEnvelope::class.java) }.getOrNull()?.error
                }
                RebindResult.Rejected(serverError ?: "HTTP ${response.code()}")
            }
        } catch (e: IOException) {
            // Only IOException maps to Offline; other exceptions reach the caller.
            RebindResult.Offline
        }
    }

    /** Mirrors the server's driver into the local registration row. */
    internal suspend fun saveRebound(driver: DriverDto) {
        val existing = db.driverRegistrationDao().get()
        // A row that belongs to the same server driver is updated in place;
        // otherwise it is replaced by a fresh row built from the server data.
        if (existing != null && existing.serverId == driver.id) {
            db.driverRegistrationDao().update(
                existing.copy(
                    status = driver.status,
                    surname = existing.surname.ifBlank { driver.surname ?: "" },
                    givenNames = existing.givenNames.ifBlank { driver.given_names ?: "" },
                    lastError = "",
                    synced = false,
                    updatedAt = System.currentTimeMillis(),
                    reviewSeenStatus = "",
                )
            )
        } else {
            // Only the language survives from a row for a different driver, or the entity default
            // when no row exists.
            db.driverRegistrationDao().upsert(
                DriverRegistrationEntity(
                    status = driver.status,
                    surname = driver.surname ?: "",
                    givenNames = driver.given_names ?: "",
                    serverId = driver.id,
                    language = existing?.language ?: DriverRegistrationEntity().language,
                )
            )
        }
    }

    /** Puts the stored registration back into draft at the "Fields" step. */
    suspend fun startEditing(): Unit = withContext(Dispatchers.IO) {
        // Does nothing when no registration row exists.
        val r = db.driverRegistrationDao().get() ?: return@withContext
        // Clearing serverId detaches the row from the server driver.
        db.driverRegistrationDao().update(
            r.copy(
                status = "draft",
                serverId = null,
                lastError = "",
                synced = false,
                updatedAt = System.currentTimeMillis(),
                step = "Fields",
                reviewComment = "",
                reviewSeenStatus = "",
            )
        )
    }

    /** Stores the current wizard step if a registration row exists. */
    suspend fun rememberStep(name: String) = withContext(Dispatchers.IO) {
        if (db.driverRegistrationDao().get() != null) db.driverRegistrationDao().setStep(name)
    }
}
