package com.dalvotra.app.domain

import android.content.Context
import com.dalvotra.app.data.api.ApiService
import com.dalvotra.app.data.api.DriverEnvelope
import com.dalvotra.app.data.api.LocationBatchRequest
import com.dalvotra.app.data.api.LocationDto
import com.dalvotra.app.data.db.AppDatabase
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Repository(private val context: Context) {

    private val db = AppDatabase.getDatabase(context)
    private val apiService = ApiClient.getService(context)

    /**
     * Синхронизация с сервером (с gate).
     */
    suspend fun syncLocations(): Boolean = withContext(Dispatchers.IO) {
        try {
            // Gate: если tracking запрещён, не грузим батчи.
            if (!AccessPolicy.trackingAllowed(AccessGate.state(context))) return@withContext false

            val deviceId = getDeviceId()
            // Форс-flush активной поездки перед выборкой несинхронизированных точек.
            TripRepository(context).flush()

            // Points are read after the flush so the active trip's points are included.
            val unsyncedPoints = db.locationDao().getUnsyncedLocations()
            // Having nothing to send counts as success.
            if (unsyncedPoints.isEmpty()) return@withContext true

            // Each request carries at most 100 points, so 250 points go out as 100, 100 and 50.
            val batches = unsyncedPoints.chunked(100)
            // Battery is read once, and that same reading goes with every batch.
            val battery = Battery.read(context)

            for (batch in batches) {
                val request = LocationBatchRequest(
                    device_id = deviceId,
                    locations = batch.map { point ->
                        LocationDto(
                            lat = point.latitude,
                            lng = point.longitude,
                            accuracy = point.accuracy,
                            timestamp = point.timestamp,
                            client_id = point.clientId
                        )
                    },
                    battery_level = battery?.level,
                    is_charging = battery?.charging
                )

                val response = apiService.sendLocationBatch(request)

                if (response.isSuccessful) {
                    // Points are marked synced only after the server accepts their batch.
                    db.locationDao().markAsSynced(batch.map { it.id })
                    if (battery != null) DeviceStatusReporter.batteryDelivered(context, battery)
                } else {
                    val errBody = response.errorBody()?.string()
                    // A missing or unparsable error body leaves code and reason null instead of
                    // throwing.
                    val errJson = if (errBody != null) runCatching { Gson().fromJson(errBody, DriverEnvelope::class.java) }.getOrNull() else null

                    // The stored state is what the gate check at the top reads on the next sync.
                    AccessGate.set(
                        context,
                        AccessState.from(response.code(), errJson?.code, errJson?.reason),
                    )
                    // Later batches are left unsent and stay unsynced for the next run, while
                    // batches already sent remain marked as synced.
                    return@withContext false
                }
            }

            return@withContext true
        } catch (e: Exception) {
            // Any exception gives false, and unmarked points are retried later.
            e.printStackTrace()
            return@withContext false
        }
    }

    suspend fun getDiagnostics(): Diagnostics = withContext(Dispatchers.IO) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
        val last = db.locationDao().getLatest()

        val gpsAvailable = try {
            com.google.android.gms.common.GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == com.google.android.gms.common.ConnectionResult.SUCCESS
        } catch (_: Exception) {
            false
        }

        val gpsEnabled = runCatching { lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) }.getOrDefault(false)
        val netEnabled = runCatching { lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER) }.getOrDefault(false)
        val total = db.locationDao().getTotalCount()
        val unsynced = db.locationDao().getUnsyncedCount()

        Diagnostics(
            gpsDeviceAvailable = gpsAvailable,
            locationProviderEnabled = gpsEnabled,
            networkProviderEnabled = netEnabled,
            totalPoints = total,
            unsyncedPoints = unsynced,
            lastLocationLat = last?.latitude,
            lastLocationLng = last?.longitude,
            lastLocationAt = last?.timestamp
        )
    }
}
