package com.dalvotra.app.domain

import android.content.Context
import android.provider.Settings
import com.dalvotra.app.data.api.ApiService
import com.dalvotra.app.data.api.EndRideRequest
import com.dalvotra.app.data.api.RetrofitClient
import com.dalvotra.app.data.api.StartRideRequest
import com.dalvotra.app.data.db.AppDatabase
import com.dalvotra.app.data.db.LocationEntity
import com.dalvotra.app.data.db.RideEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Repository Layer
 * Bridge between Data (Room/Network) and Domain (ViewModels)
 *
 * Status durability:
 *   • [statusCheck] is a StateFlow held in the companion object, so it outlives any
 *     single Repository or ViewModel instance.
 *
 * All IO runs on Dispatchers.IO.
 */
class Repository(private val context: Context) {

    companion object {
        private const val LANG_PREFS = "app_language"

        private val langScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val submitLock = Mutex()
        private val statusLock = Mutex()

        // ============ REACTIVE STATUS FLOW (companion-scoped → survives VM death) ============

        /**
         * The result of one status inquiry.
         *
         *  • approvalStatus  : server-side accounting stage. null until first poll completes.
         *  • finalDecision   : admin's final "approved"|"rejected" verdict. null = still pending.
         *  • changed         : true when this result differs from the previous one.
         */
        data class StatusCheck(
            val approvalStatus: String? = null,
            val finalDecision: String? = null,
            val changed: Boolean = false
        ) {
            // True for both "approved" and "rejected".
            val isResolved: Boolean get() = finalDecision != null
            val isApproved: Boolean get() = finalDecision == "approved"

            /** Human-facing description for event logs (Vietnamese). */
            fun toLogMessage(): String = when (finalDecision) {
                "approved" -> "Admin đã duyệt hành trình ✅ — Cuốc xe kết thúc"
                "rejected" -> "Admin đã từ chối hành trình ❌ — Cuốc xe kết thúc"
                else       -> when (approvalStatus) {
                    "pending"  -> "Hành trình chờ Admin duyệt | Pending"
                    "rejected" -> "Cuốc xe không hợp lệ (ngoài phạm vi GPS) ⚠️"
                    else       -> "Trạng thái cập nhật"
                }
            }
        }

        /**
         * Starts with both fields null and changed = false. It is shared by every Repository in
         * the process.
         */
        private val statusCheckState = MutableStateFlow(StatusCheck())

        /**
         * Reactive status — collected to update UI + trigger event logging.
         */
        val statusCheck: StateFlow<StatusCheck> = statusCheckState

        /**
         * Membership is tested after lowercasing.
         */
        private val DECISIONS = setOf("approved", "rejected")
    }

    // ============ LOCAL ============

    private val db: AppDatabase = AppDatabase.getInstance(context)
    private val apiService: ApiService = RetrofitClient.apiService

    init {
        RetrofitClient.init(context)
    }

    // ============ DEVICE ID ============
    
    fun getDeviceId(): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )!!
        // The id is "device_" plus the first 8 characters of ANDROID_ID, which gives 15 characters
        // in all. Rides and every saved location use this same id.
        return "device_${androidId.substring(0, 8)}"
    }

    // ============ RIDE LIFECYCLE ============

    suspend fun startRide(driverName: String, startLocation: String): RideEntity? =
        withContext(Dispatchers.IO) {
            try {
                val deviceId = getDeviceId()

                val response = apiService.startRide(
                    StartRideRequest(
                        deviceId = deviceId,
                        driverName = driverName,
                        startLocation = startLocation
                    )
                )

                // A missing body or ride counts as failure, which makes the !! on the next read
                // hold.
                if (!response.isSuccessful || response.body()?.ride == null) {
                    return@withContext null
                }

                val rideData = response.body()!!.ride!!

                val ride = RideEntity(
                    serverId = rideData.id,
                    deviceId = deviceId,
                    driverName = driverName,
                    startTime = System.currentTimeMillis(),
                    startLocation = startLocation,
                    status = "active"
                )

                // insertRide returns the new local row id. The copy carries that id, while
                // serverId keeps the server's ride id.
                val rideId = db.rideDao().insertRide(ride)
                ride.copy(id = rideId.toInt())

            } catch (e: Exception) {
                // Every exception, network or database, collapses to null, so callers see the same
                // result as a rejected start.
                e.printStackTrace()
                null
            }
        }

    suspend fun endRide(rideId: Int, endLocation: String): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val ride = db.rideDao().getRideById(rideId) ?: return@withContext false
                // A ride without a serverId returns false before any network call.
                val serverId = ride.serverId ?: return@withContext false

                val response = apiService.endRide(
                    id = serverId,
                    request = EndRideRequest(endLocation)
                )

                // The local row changes only after the server accepts the end. On any failure the
                // ride stays "active", so getActiveRide still returns it.
                if (!response.isSuccessful) return@withContext false

                db.rideDao().updateRide(
                    ride.copy(
                        endTime = System.currentTimeMillis(),
                        endLocation = endLocation,
                        status = "completed"
                    )
                )
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }

    suspend fun getRideById(id: Int): RideEntity? = withContext(Dispatchers.IO) {
        db.rideDao().getRideById(id)
    }

    /**
     * Looks up the active ride for the device.
     * This is NOT a user-facing status query — it checks the local DB only.
     */
    suspend fun getActiveRide(deviceId: String): RideEntity? = withContext(Dispatchers.IO) {
        db.rideDao().getActiveRide(deviceId)
    }

    // ============ LOCATIONS ============

    suspend fun saveLocation(
        rideId: Int?,
        latitude: Double,
        longitude: Double,
        accuracy: Float?,
        fixedAt: Long
    ): Long = withContext(Dispatchers.IO) {
        db.locationDao().insertLocation(
            LocationEntity(
                rideId = rideId,
                deviceId = getDeviceId(),
                latitude = latitude,
                longitude = longitude,
                accuracy = accuracy,
                timestamp = fixedAt
            )
        )
    }

    suspend fun getUnsyncedLocations(): List<LocationEntity> =
        withContext(Dispatchers.IO) { db.locationDao().getUnsyncedLocations() }

    suspend fun deleteLocations(ids: List<Long>) = withContext(Dispatchers.IO) {
        // An empty list skips the DAO call entirely.
        if (ids.isNotEmpty()) db.locationDao().deleteLocationsByIds(ids)
    }

    suspend fun clearAll() = withContext(Dispatchers.IO) {
        db.locationDao().clearAll()
    }

    // ============ LIVE STATUS QUERY ============

    /**
     * Single round-trip to the server's ride list for this device.
     *
     * On EVERY successful response this method:
     *   (a) extracts the approval_status + decision for the latest ride,
     *   (b) compares against the PREVIOUS in-memory state to set [StatusCheck.changed],
     *   (c) updates [statusCheckState] so any collector re-renders automatically.
     *
     * On NETWORK FAILURE: pushes an empty status only if we have NO previous successful state
     * (cold-start failure). Silent on subsequent failures — the last known-good state is kept.
     *
     * @return the new [StatusCheck] (also available reactively via [statusCheck]).
     */
    suspend fun checkRideStatus(): StatusCheck = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getMyRides(deviceId = getDeviceId())
            // A non-2xx response returns the current state without changing it, and this path
            // never reaches the cold-start fallback.
            if (response.isSuccessful) {
                // Only the first ride in the returned list is examined. An empty or missing list
                // leaves both fields null. Decisions are lowercased and filtered, so "Approved"
                // becomes "approved" and any other text becomes null.
                val latest = response.body()?.rides?.firstOrNull()
                val newApproval = latest?.approvalStatus   // may be null if ride not yet on server

                // Map decision → "approved" / "rejected". Anything else (null, blank) = pending.
                val newDecision = latest?.decision?.lowercase()
                    ?.takeIf { it in DECISIONS }

                // Read the previous state before writing the new one. Only approvalStatus and
                // finalDecision are compared, so the old changed flag never affects the result.
                val previous = statusCheckState.value
                // changed = true when EITHER dimension differs.
                val changed = newApproval != previous.approvalStatus ||
                              newDecision  != previous.finalDecision

                val result = StatusCheck(
                    approvalStatus = newApproval,
                    finalDecision  = newDecision,
                    changed        = changed
                )

                // StateFlow skips values equal to the current one. Equality here includes changed,
                // so (pending, null, true) followed by (pending, null, false) is still emitted
                // once, and later identical polls are not.
                statusCheckState.value = result   // push to all collectors

                return@withContext result
            } else {
                // Non-2xx response — keep existing state, do not spam events.
                return@withContext statusCheckState.value
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Network/exception path:
        // Only emit status if we have NO previous state (cold-start failure).
        // Subsequent failures are silent: we keep the last known-good values.
        val current = statusCheckState.value
        // State counts as present only when approvalStatus is non-null. If the last success found
        // no ride on the server, a failure still lands below and pushes a fresh empty status with
        // changed = true.
        if (current.approvalStatus != null) return@withContext current   // already have state — stay silent
        val emptyStatus = StatusCheck(changed = true)
        statusCheckState.value = emptyStatus
        emptyStatus
    }
}
