package com.dalvotra.app.domain

import com.dalvotra.app.data.api.ApiService
import com.dalvotra.app.data.api.JoinCodeRequest
import com.dalvotra.app.data.db.AppDatabase
import com.dalvotra.app.data.db.DriverRegistrationEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Wraps the local registration table and the join-code endpoints; network failures come back as
 * null or OFFLINE instead of being thrown.
 */
class Repository(
    private val db: AppDatabase,
    private val apiService: ApiService,
) {

    companion object {
        // Shared by every Repository instance so submits never overlap.
        private val submitLock = Mutex()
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
}
