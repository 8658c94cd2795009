package com.dalvotra.app.domain

import android.content.Context
import android.provider.Settings
import com.dalvotra.app.data.api.ApiService
import com.dalvotra.app.data.api.CountingRequestBody
import com.dalvotra.app.data.api.DeviceTokenStore
import com.dalvotra.app.data.api.DriverDto
import com.dalvotra.app.data.api.DriverEnvelope
import com.dalvotra.app.data.api.EndRideRequest
import com.dalvotra.app.data.api.JoinCodeRequest
import com.dalvotra.app.data.api.LanguageRequest
import com.dalvotra.app.data.api.LocationBatchRequest
import com.dalvotra.app.data.api.LocationDto
import com.dalvotra.app.data.api.PhoneDto
import com.dalvotra.app.data.api.PhonesEnvelope
import com.dalvotra.app.data.api.PhonesRequest
import com.dalvotra.app.data.api.RebindRequest
import com.dalvotra.app.data.api.RegisterDriverRequest
import com.dalvotra.app.data.api.RetrofitClient
import com.dalvotra.app.data.api.StartRideRequest
import com.dalvotra.app.data.db.AppDatabase
import com.dalvotra.app.data.db.DriverRegistrationEntity
import com.dalvotra.app.data.db.LocationEntity
import com.dalvotra.app.data.db.RideEntity
import com.dalvotra.app.service.EventNotifications
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody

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
        // Shared by every Repository instance so submits never overlap.
        private val submitLock = Mutex()
        private val statusLock = Mutex()
        private const val KEY_PENDING_LANG = "pending"

        // The latest status-check verdict. at = null means nothing is known yet.
        data class StatusCheck(
            val at: Long?,
            val assignedPlate: String?,
            val failed: Boolean
        )

        /**
         * Callers get a read-only view; only this object can emit new verdicts.
         */
        val statusCheck: StateFlow<StatusCheck> get() = statusCheckFlow
        // Neutral starting point — never assume "clean, assigned".
        private val statusCheckFlow = kotlinx.coroutines.flow.MutableStateFlow(
            StatusCheck(at = null, assignedPlate = null, failed = false)
        )

        // States whose arrival is announced to the driver.
        private val DECISIONS = setOf("approved", "rejected")

        /** Which before/after pairs owe the driver an ANNOUNCEMENT: changes
         *  INTO one of the DECISIONS — not repeats and not a first value
         *  without a known [before]. Returns [after] then, else null. */
        fun decisionToAnnounce(before: String?, after: String): String? =
            if (before == null || before == after || after !in DECISIONS) null else after

    }

    // ============ LOCAL ============

    private val db: AppDatabase = AppDatabase.getInstance(context)
    private val apiService: ApiService = RetrofitClient.apiService

    init {
        RetrofitClient.init(context)
    }

    data class Diagnostics(val playServicesOk: Boolean, val gpsProviderEnabled: Boolean, val networkProviderEnabled: Boolean,
        val totalPoints: Int, val unsyncedPoints: Int, val lastLatitude: Double?, val lastLongitude: Double?, val lastTimestamp: Long?)

    /**
     * Sealed, so a `when` over a result covers every case without an else branch, and adding a
     * subclass breaks those `when`s until they handle it.
     */
    sealed class PhonesResult {
        object Offline : PhonesResult()
        data class Rejected(val reason: String) : PhonesResult()
        object Saved : PhonesResult()
    }

    sealed class RebindResult {
        data class Bound(val status: String) : RebindResult()
        data object Offline : RebindResult()
        data class Rejected(val reason: String) : RebindResult()
    }

    /**
     * Retry and Sent carry no data, so each is a single shared instance.
     */
    sealed interface Submit {
        data class PhotoMissing(val kind: String) : Submit
        data class Rejected(val message: String) : Submit
        data object Retry : Submit
        data object Sent : Submit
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
                        device_id = deviceId,
                        driver_name = driverName,
                        start_location = startLocation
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
                    rideId = serverId,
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
                            latitude = point.latitude,
                            longitude = point.longitude,
                            accuracy = point.accuracy,
                            timestamp = point.timestamp,
                            client_id = point.clientId
                        )
                    },
                    battery_level = battery?.level,
                    battery_charging = battery?.charging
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

        val playServicesOk = try {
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
            playServicesOk = playServicesOk,
            gpsProviderEnabled = gpsEnabled,
            networkProviderEnabled = netEnabled,
            totalPoints = total,
            unsyncedPoints = unsynced,
            lastLatitude = last?.latitude,
            lastLongitude = last?.longitude,
            lastTimestamp = last?.timestamp
        )
    }

    // Raw registration row (or null).
    suspend fun getRegistration(): DriverRegistrationEntity? =
        withContext(Dispatchers.IO) { db.driverRegistrationDao().get() }

    /**
     * Write the registration through [RegistrationWriteGate] under the generation
     * snapshot [gen]. The write-lock + generation re-check live in
     * [RegistrationWriteGate], which also decides the returned result.
     */
    suspend fun saveRegistration(entity: DriverRegistrationEntity, gen: Long): Boolean =
        RegistrationWriteGate.write(gen) {
            // The IO switch sits inside the gate's block, so the gate decides whether the insert
            // runs at all.
            withContext(Dispatchers.IO) {
                db.driverRegistrationDao().insert(entity)
            }
        }

    /**
     * Not suspending: the DAO flow is returned as is and runs when the caller collects it.
     */
    fun observeRegistration(): Flow<DriverRegistrationEntity?> =
        db.driverRegistrationDao().observe()

    // ── Registration submit ──────────────────────────────────────────────────

    /**
     * Does the backend demand a join code right now? null = offline / unreachable
     * (genuinely unknown), or an unsuccessful / empty response.
     */
    suspend fun joinCodeRequired(): Boolean? = withContext(Dispatchers.IO) {
        try {
            val r = apiService.joinCodeInfo()
            // A successful reply with no body also gives null, so callers cannot tell it apart
            // from being offline.
            if (r.isSuccessful) r.body()?.required else null
        } catch (_: Throwable) {
            null
        }
    }

    /** Result of a live join-code verify. */
    enum class JoinCheck { OK, BAD, TOO_MANY, OFFLINE }

    suspend fun checkJoinCode(code: String): JoinCheck = withContext(Dispatchers.IO) {
        // Any thrown failure becomes null here, which the when below reports as OFFLINE.
        val response = try {
            apiService.checkJoinCode(JoinCodeRequest(code))
        } catch (_: Throwable) {
            null
        }
        when {
            response == null -> JoinCheck.OFFLINE
            response.isSuccessful -> JoinCheck.OK
            // Only 403 and 429 get their own result; any other non-2xx status, such as 500, falls
            // through to OFFLINE.
            response.code() == 403 -> JoinCheck.BAD
            response.code() == 429 -> JoinCheck.TOO_MANY
            else -> JoinCheck.OFFLINE
        }
    }

    /**
     * Clear any persisted submit-error banner.
     */
    suspend fun clearSubmitError(): Unit = withContext(Dispatchers.IO) {
        db.driverRegistrationDao().setSubmitError("", false)
    }

    /**
     * Submit the saved registration draft.
     */
    suspend fun submitRegistration(): Submit = withContext(Dispatchers.IO) {
        // Serialize all submits through the shared submitLock.
        submitLock.withLock { submitLocked() }
    }

    // ---- Отправка анкеты на проверку ----
    // Идемпотентно: работает только пока заявка pending, фото шлёт только
    // отсутствующие — повторный вызов после обрыва связи продолжает с того же
    // места, не создавая дублей заявки.

    private suspend fun submitLocked(): Submit {
        // With no registration row there is nothing to send, so this counts as Sent.
        val e = db.driverRegistrationDao().get() ?: return Submit.Sent
        // отправляется только заявка в статусе pending
        if (e.status != "pending") return Submit.Sent
        val parts = RegistrationParts.of(e)
        if (parts.complete) return Submit.Sent
        // счётчик пройденных шагов отправки
        var step = parts.done
        return try {
            var id = e.serverId
            // Registration is sent only while no serverId is stored. On success, id becomes
            // driver.id and the photos upload under it.
            if (id == null) {
                showSubmitStep(step, parts)
                val phones = buildList {
                    if (e.phoneCn.isNotBlank()) add(PhoneDto("CN", e.phoneCn))
                    if (e.phoneUz.isNotBlank()) add(PhoneDto("UZ", e.phoneUz))
                    if (e.phoneKg.isNotBlank()) add(PhoneDto("KG", e.phoneKg))
                }
                val resp = apiService.registerDriver(
                    RegisterDriverRequest(
                        device_id = getDeviceId(),
                        surname = e.surname,
                        given_names = e.givenNames,
                        language = e.language,
                        doc_kind = e.docKind,
                        doc_number = e.docNumber.ifBlank { null },
                        doc_country = e.docCountry.ifBlank { null },
                        doc_expires_on = DateInput.toIso(e.docExpiresOn),
                        personal_number = e.personalNumber.ifBlank { null },
                        license_categories = e.licenseCategories.ifBlank { null },
                        birth_date = DateInput.toIso(e.birthDate),
                        sex = e.sex.ifBlank { null },
                        filled_from = e.filledFrom,
                        edited_by_driver = e.editedByDriver,
                        phones = phones,
                        occurred_at = e.submittedAt?.let { isoUtc(it) },
                        device = runCatching { DeviceStatusReporter.collect(context) }.getOrNull(),
                        join_code = JoinCodeStore.get(context),
                    )
                )
                UploadProgress.reachedServer()
                val body = resp.body()
                val driver = body?.driver
                if (resp.isSuccessful && driver != null && body != null) {
                    // Token storage and the clearing of the join code and deletion memo happen
                    // only when the response carries a token.
                    body.device_token?.let { token ->
                    DeviceTokenStore.save(context, token)
                    // токен получен — проверочное слово больше не нужно,
                    // память об удалённом аккаунте сбрасывается
                    JoinCodeStore.clear(context)
                    AccountDeletionMemo.remember(context, null)
                    }
                    // анкета принята → состояние доступа штатное
                    db.driverRegistrationDao().setErrorCode("")
                    AccessGate.set(context, AccessState.Ok)
                    WorkLine.remember(context, driver.line)
                    db.driverRegistrationDao().applyServerState(
                        status = driver.status,
                        serverId = driver.id,
                        rejectionReason = "",
                    )
                    db.driverRegistrationDao().setSubmitError("", false)
                    id = driver.id
                    step++
                } else {
                    // 4xx → окончательный отказ. 5xx/прочее → ретрай.
                    if (resp.code() !in 400..499) {
                        db.driverRegistrationDao().setSubmitError("Сервер ответил ${resp.code()}", false)
                        return Submit.Retry
                    }
                    // The error body is parsed as DriverEnvelope. Unparseable JSON gives null, so
                    // the message and code fall back to the generic defaults.
                    val envelope = resp.errorBody()?.string()?.let { raw ->
                        runCatching { Gson().fromJson(raw, DriverEnvelope::class.java) }.getOrNull()
                    }
                    val shortMsg = envelope?.error
                        ?: "Сервер отклонил анкету (${resp.code()})"
                    // A 401 without a server code is still recorded as "token_invalid".
                    val code = envelope?.code
                        ?: if (resp.code() == 401) "token_invalid" else ""
                    // помним код причины отказа
                    db.driverRegistrationDao().setErrorCode(code)
                    db.driverRegistrationDao().setSubmitError(shortMsg, true)
                    // 401: токен устройства утерян
                    if (resp.code() == 401) AccessGate.set(context, AccessState.TokenLost)
                    return Submit.Rejected(shortMsg)
                }
            }
            // The row is read again so the photo loop sees the state written by applyServerState.
            // If the row is gone, the submit is retried.
            val f = db.driverRegistrationDao().get() ?: return Submit.Retry
            var uploadedDoc = f.passportUploaded
            var uploadedSelfie = f.selfieUploaded
            var uploadedBack = f.docBackUploaded
            val docRole = when (f.docKind) {
                "cn_id" -> "cn_id_front"
                "license" -> "license_front"
                else -> "passport_main"
            }
            val backRole = if (f.docKind == "license") "license_back" else "cn_id_back"
            // Already uploaded photos are skipped, so a repeated call resumes with the next
            // missing one.
            for (key in RegistrationParts.requiredPhotos(f)) {
                if (RegistrationParts.uploaded(f, key)) continue
                val path = RegistrationParts.path(f, key)
                // A blank path or deleted file ends the whole submit with PhotoMissing. No further
                // photos are sent.
                if (path.isBlank() || !File(path).exists()) {
                    db.driverRegistrationDao().setPhotoMissing(key)
                    return Submit.PhotoMissing(key)
                }
                showSubmitStep(step, parts)
                val role = when (key) {
                    "front" -> docRole
                    "back" -> backRole
                    else -> "selfie"
                }
                val ok = uploadPhoto(id, role, path)
                when (key) {
                    "front" -> uploadedDoc = ok
                    "back" -> uploadedBack = ok
                    else -> uploadedSelfie = ok
                }
                // Flags are saved after every photo so an interruption keeps the progress already
                // made.
                db.driverRegistrationDao().markUploaded(uploadedDoc, uploadedSelfie)
                db.driverRegistrationDao().markBackUploaded(uploadedBack)
                // фото не загрузилось — остальные не шлём
                if (!ok) break
                step++
            }
            // отправлено, когда загружены документ, селфи и (для cn_id) оборот
            val needBack = f.docKind == "cn_id"
            // The back side is required for Sent only when docKind is "cn_id".
            if (uploadedDoc && uploadedSelfie && (!needBack || uploadedBack)) {
                db.driverRegistrationDao().setSubmitError("", false)
                Submit.Sent
            } else {
                Submit.Retry
            }
        } catch (ex: CancellationException) {
            // Rethrown so coroutine cancellation propagates; otherwise the generic catch below
            // would turn it into Retry.
            throw ex
        } catch (ex: Exception) {
            ex.printStackTrace()
            // любая ошибка, кроме отмены, — ретрай с видимой ошибкой
            if (ex is IOException) UploadProgress.lostNetwork()
            db.driverRegistrationDao().setSubmitError(
                "${ex.javaClass.simpleName}: ${ex.message.orEmpty()}".take(200), false,
            )
            Submit.Retry
        } finally {
            // Runs on every exit, including early returns, errors and cancellation.
            UploadProgress.finish(Upload.Kind.REGISTRATION)
        }
    }

    /** Показывает «шаг N из M» в общей точке входа. */
    private fun showSubmitStep(step: Int, parts: RegistrationParts) {
        UploadProgress.start(Upload.Kind.REGISTRATION, step, parts.total)
    }

    private suspend fun uploadPhoto(driverId: Int, photoType: String, path: String): Boolean {
        val file = File(path)
        // A missing file fails without recording any error.
        if (!file.exists()) return false

        return try {
            val body = CountingRequestBody(
                file.asRequestBody("image/jpeg".toMediaType())
            ) { sent, total -> UploadProgress.bytes(sent, total) }
            val response = apiService.uploadDocument(driverId, photoType, file.lastModified(), body)
            // Runs for any HTTP response, including 401 and other failures.
            UploadProgress.reachedServer()
            when {
                // A 401 records token_invalid and switches the access gate rather than storing a
                // submit error.
                response.code() == 401 -> {
                    db.driverRegistrationDao().setErrorCode("token_invalid")
                    AccessGate.set(context, AccessState.TokenLost)
                    false
                }
                !response.isSuccessful -> {
                    db.driverRegistrationDao().setSubmitError(
                        "Сервер ответил ${response.code()}", fatal = false
                    )
                    false
                }
                else -> true
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of the generic catch so coroutine cancellation propagates instead of
            // being stored as a submit error.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            if (e is IOException) UploadProgress.lostNetwork()
            db.driverRegistrationDao().setSubmitError(
                "${e.javaClass.simpleName}: ${e.message.orEmpty()}".take(200),
                fatal = false
            )
            false
        }
    }

    // ------------------- Driver Registration -------------------

    // Asks the server for this driver's registration and mirrors the answer into the local
    // access gate, status check state, memos and registration DB. Calls are serialized by
    // statusLock. Returns true when the server answered with a driver record, false when the
    // token is rejected, no record came back or the request failed.
    suspend fun refreshRegistrationStatus(via: String): Boolean = withContext(Dispatchers.IO) {
        statusLock.withLock {
            try {
                val response = apiService.getMyStatus(via)
                if (response.code() == 401) {
                    // The server no longer recognizes this token.
                    db.driverRegistrationDao().setErrorCode("token_invalid")
                    AccessGate.set(context, AccessState.TokenLost)
                    // copy keeps the last check time and plate, only flagging the server as
                    // unreachable.
                    statusCheckFlow.value = statusCheckFlow.value.copy(failed = true)
                    return@withContext false
                }
                // The dispatcher contact is saved even when the answer then carries no driver
                // record.
                response.body()?.dispatcher?.let { DispatcherContact.remember(context, it) }
                val driver = response.body()?.driver ?: return@withContext false
                // Only "dismissed" closes the gate; every other status, rejected included, sets
                // Ok.
                AccessGate.set(context, if (driver.status == "dismissed") {
                    AccessState.Dismissed(driver.status_reason)
                } else AccessState.Ok)
                statusCheckFlow.value = StatusCheck(System.currentTimeMillis(), driver.assigned_plate, false)
                WorkLine.remember(context, driver.line)
                AccountDeletionMemo.remember(context, driver.delete_requested_at)

                // Read the stored status before applyServerState overwrites it, so
                // decisionToAnnounce compares the old status with the new one.
                val previous = db.driverRegistrationDao().get()?.status
                // The reason falls back from status_reason to rejection_reason, then to an empty
                // string.
                db.driverRegistrationDao().applyServerState(
                    status = driver.status,
                    serverId = driver.id,
                    rejectionReason = driver.status_reason ?: driver.rejection_reason ?: ""
                )
                // Notify the driver when the server's status is a decision worth announcing;
                // a failing notification does not fail the refresh.
                decisionToAnnounce(previous, driver.status)?.let { decision ->
                    runCatching {
                        EventNotifications.registrationDecision(
                            context, decision, driver.rejection_reason ?: ""
                        )
                    }
                }
                true
            } catch (e: Exception) {
                e.printStackTrace()
                // Gate, memos or DB rows written before the exception stay as written.
                statusCheckFlow.value = statusCheckFlow.value.copy(failed = true)
                false
            }
        }
    }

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
                    device_id = getDeviceId(),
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
                    submitError = "",
                    updatedAt = System.currentTimeMillis(),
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
                submitError = "",
                updatedAt = System.currentTimeMillis(),
                step = "Fields",
            )
        )
    }

    /** Stores the current wizard step if a registration row exists. */
    suspend fun rememberStep(name: String) = withContext(Dispatchers.IO) {
        if (db.driverRegistrationDao().get() != null) db.driverRegistrationDao().setStep(name)
    }

    /** Stores the driver record returned by a re-bind. */
    suspend fun saveReboundDriver(body: DriverEnvelope) {
        // Only the nested driver is saved; the rest of the envelope is dropped.
        body.driver?.let { saveRebound(it) }
    }

    /**
     * Saving the same registration again goes through upsert rather than insert.
     */
    suspend fun upsertRegistration(entity: DriverRegistrationEntity) {
        db.driverRegistrationDao().upsert(entity)
    }

    // ── Phones ───────────────────────────────────────────────────────────────

    suspend fun updatePhones(
        cn: String,
        uz: String,
        kg: String,
        latitude: Double?,
        longitude: Double?
    ): PhonesResult = withContext(Dispatchers.IO) {
        try {
            val list = buildList {
                // Blank numbers are left out of the request entirely, but the local write below
                // still stores them trimmed, so they become empty.
                if (cn.isNotBlank()) add(PhoneDto("CN", cn.trim()))
                if (uz.isNotBlank()) add(PhoneDto("UZ", uz.trim()))
                if (kg.isNotBlank()) add(PhoneDto("KG", kg.trim()))
            }
            val resp = apiService.updatePhones(
                PhonesRequest(list, isoUtc(System.currentTimeMillis()), latitude, longitude)
            )
            if (!resp.isSuccessful) {
                val body = resp.errorBody()?.string()
                // An empty or non-JSON error body, or one without an error field, falls back to
                // the bare HTTP status, for example "HTTP 500".
                val msg = body?.let {
                    runCatching {
                        Gson().fromJson(it, PhonesEnvelope::class.java).error
                    }.getOrNull()
                } ?: "HTTP ${resp.code()}"
                // Returning here leaves the local registration untouched whenever the server
                // refuses.
                return@withContext PhonesResult.Rejected(msg)   // no local write
            }
            val d = db.driverRegistrationDao()
            // With no registration row nothing is stored locally, yet the result is still Saved.
            d.get()?.let {
                d.update(
                    it.copy(
                        phoneCn = cn.trim(), phoneUz = uz.trim(), phoneKg = kg.trim()
                    )
                )
            }
            PhonesResult.Saved
        } catch (e: IOException) {
            PhonesResult.Offline
        }
    }

    // ── Language switch ───────────────────────────────────────────────────────
    // Local setting changes immediately and survives a reboot; the server is told
    // best-effort, and that best-effort write is made durable: the chosen code is
    // stored BEFORE the attempt (commit(), synchronous) and only this specific
    // code is forgotten once the server answers it with success or 400. A change
    // made while an earlier attempt is in flight overwrites the stored value, so
    // the next sync pushes the NEWEST language, not the oldest one.

    fun changeLanguage(code: String) {
        context.getSharedPreferences(LANG_PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_PENDING_LANG, code).commit()
        langScope.launch {
            val dao = db.driverRegistrationDao()
            // Skips the database write when the stored language already matches.
            dao.get()?.let { if (it.language != code) dao.update(it.copy(language = code)) }
            syncLanguage()
        }
    }

    /** Best-effort upload of the stored pending language. Safe to call often —
     *  it only acts when something is pending. */
    suspend fun syncLanguage() = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(LANG_PREFS, Context.MODE_PRIVATE)
        val code = prefs.getString(KEY_PENDING_LANG, null) ?: return@withContext
        // Any thrown exception, or an error code other than 400, leaves the code pending for a
        // later sync; a 400 counts as answered, so it is not retried.
        val ok = runCatching { apiService.updateLanguage(LanguageRequest(code)) }
            .getOrNull()
            ?.let { it.isSuccessful || it.code() == 400 } == true
        // Forget ONLY the code just confirmed; if yet another change arrived
        // while the call was in flight, its code stays pending for the next sync.
        if (ok && prefs.getString(KEY_PENDING_LANG, null) == code) {
            prefs.edit().remove(KEY_PENDING_LANG).apply()
        }
    }

    /**
     * A fresh formatter per call avoids sharing SimpleDateFormat across threads; Locale.US keeps
     * ASCII digits, for example 0 gives "1970-01-01T00:00:00Z".
     */
    private fun isoUtc(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(millis))

    // ── Cleanup ───────────────────────────────────────────────────────────────

    suspend fun cleanupOldLocations(daysOld: Int = 30) = withContext(Dispatchers.IO) {
        // The L suffix makes this Long arithmetic, so it cannot overflow Int; for the default 30
        // days the cutoff is 30 × 86,400,000 = 2,592,000,000 ms before now.
        val cutoff = System.currentTimeMillis() - daysOld * 86_400_000L
        db.locationDao().deleteOldSyncedLocations(cutoff)
    }
}
