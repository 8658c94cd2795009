package com.dalvotra.app.domain

import android.content.Context
import com.dalvotra.app.data.api.ApiService
import com.dalvotra.app.data.api.LanguageRequest
import com.dalvotra.app.data.api.PhoneDto
import com.dalvotra.app.data.api.PhonesEnvelope
import com.dalvotra.app.data.api.PhonesRequest
import com.dalvotra.app.data.db.AppDatabase
import com.google.gson.Gson
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ─── Repository ───────────────────────────────────────────────────────────────

class Repository(
    private val context: Context,
    private val db: AppDatabase,
    private val apiService: ApiService
) {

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
                        phoneChina = cn.trim(), phoneTaj = uz.trim(), phoneKyrg = kg.trim()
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
        val d = db.driverRegistrationDao()
        d.deleteOldChunks(cutoff)
        d.deleteOldRejected(cutoff)
    }

    // ── Companion ─────────────────────────────────────────────────────────────

    companion object {
        private const val LANG_PREFS       = "app_language"
        private const val KEY_PENDING_LANG = "pending"

        // Backs the best-effort language sync above.
        private val langScope = CoroutineScope(
            kotlinx.coroutines.SupervisorJob() + Dispatchers.IO
        )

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
        private val DECISIONS = setOf("releasePending", "registerPending", "registerRejected")

        /** Which before/after pairs owe the driver an ANNOUNCEMENT: changes
         *  INTO one of the DECISIONS — not repeats and not a first value
         *  without a known [before]. Returns [after] then, else null. */
        fun decisionToAnnounce(before: String?, after: String): String? =
            if (before == null || before == after || after !in DECISIONS) null else after

    }
}
