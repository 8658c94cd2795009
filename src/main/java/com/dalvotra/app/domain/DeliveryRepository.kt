/*
 * Keeps a driver's delivery route, the per-stop outcomes recorded on the device, server refusals
 * and the finish state in four StateFlows, mirrored to one SharedPreferences file. Every entry
 * point first calls load, which reads the stored JSON into the flows once per process. After that,
 * each change goes through setLocal, setRejected, setFinish or save, which update the flow and
 * then write its key. refresh replaces the route with the server's and prunes local entries.
 * submit passes actions to a lazily built DeliveryOutbox, whose failure callback routes back
 * through notQueued. onSent and notQueued build a new snapshot with DeliveryState, and apply
 * writes only the parts that changed.
 */
package com.dalvotra.app.domain

import android.content.Context
import com.dalvotra.app.data.api.DeliveryRouteEnvelope
import com.dalvotra.app.data.api.RetrofitClient
import com.dalvotra.app.service.TripSyncWorker
import com.dalvotra.app.ui.trip.oneShotFix
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Driver delivery route state, plus the driver's local outcome per stop and any refusals,
 * persisted in SharedPreferences.
 */
object DeliveryRepository {

    private const val PREFS = "delivery"
    private const val KEY_ROUTE = "route_json"
    private const val KEY_LOCAL = "local_json"
    private const val KEY_REJECTED = "rejected_json"
    private const val KEY_FINISHING = "finishing"
    private const val KEY_FINISH_ERROR = "finish_error"
    private val gson = Gson()

    /**
     * A stop's outcome as recorded on the device; status is a free string, and the counts and
     * reason stay empty unless the caller supplies them.
     */
    data class Local(
        val status: String, val piecesDelivered: Int? = null, val failReason: String? = null,
        val photos: Int = 0, val signature: Boolean = false,
    )

    /** State of the finish action: whether it is pending and its last error. */
    data class Finish(val pending: Boolean = false, val error: String? = null)

    /**
     * Entry and Refusal exist so the Int-keyed maps can be stored as JSON arrays of id and value
     * pairs and read back with a concrete array type.
     */
    private data class Entry(val id: Int, val local: Local)
    private data class Refusal(val id: Int, val message: String)

    internal val state = MutableStateFlow<DeliveryRouteEnvelope?>(null)
    internal val local = MutableStateFlow<Map<Int, Local>>(emptyMap())
    internal val rejected = MutableStateFlow<Map<Int, String>>(emptyMap()) // persists across restart
    private val finish = MutableStateFlow(Finish())
    /**
     * Read and written only inside the synchronized load, so the preferences file is parsed at
     * most once per process.
     */
    private var loaded = false

    /** @Volatile for the lock-free double-checked read; init runs under this lock. */
    @Volatile private var outbox: DeliveryOutbox? = null

    fun observe(context: Context): StateFlow<DeliveryRouteEnvelope?> {
        load(context); return state
    }

    fun observeLocal(context: Context): StateFlow<Map<Int, Local>> {
        load(context); return local
    }

    fun observeRejected(context: Context): StateFlow<Map<Int, String>> {
        load(context); return rejected
    }

    fun observeFinish(context: Context): StateFlow<Finish> {
        load(context); return finish
    }

    @Synchronized
    internal fun load(context: Context) {
        if (loaded) return
        // Set before parsing, so a corrupt stored value is not re-read on later calls. Each
        // runCatching below turns missing or malformed JSON into null or an empty map instead of
        // throwing.
        loaded = true
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        state.value = runCatching {
            gson.fromJson(p.getString(KEY_ROUTE, null), DeliveryRouteEnvelope::class.java)
        }.getOrNull()
        local.value = runCatching {
            gson.fromJson(p.getString(KEY_LOCAL, null), Array<Entry>::class.java)?.associate {
                it.id to it.local
            } ?: emptyMap()
        }.getOrDefault(emptyMap())
        rejected.value = runCatching {
            gson.fromJson(p.getString(KEY_REJECTED, null), Array<Refusal>::class.java)?.associate {
                it.id to it.message
            } ?: emptyMap()
        }.getOrDefault(emptyMap())
        finish.value = Finish(
            pending = p.getBoolean(KEY_FINISHING, false),
            error = p.getString(KEY_FINISH_ERROR, null),
        )
    }

    /** Refresh from the server. On a live fetch, drop local outcomes and refusals for stops the
     * server no longer lists as assigned.
     */
    suspend fun refresh(context: Context): Boolean = withContext(Dispatchers.IO) {
        load(context)
        try {
            val app = context.applicationContext
            RetrofitClient.init(app)
            val response = RetrofitClient.apiService.deliveryRoute()
            val body = response.body()
            if (response.isSuccessful && body != null) {
                state.value = body
                // Ids of stops the server reports with any status other than assigned. For
                // example, stop 7 assigned and stop 9 delivered give {9}, so only stop 9 loses its
                // local outcome and refusal. A stop absent from the list keeps its entries.
                val pending = body.route?.stops
                    ?.filter { it.status != "assigned" }?.map { it.id }?.toSet().orEmpty()
                if (pending.isNotEmpty()) {
                    setLocal(context, local.value.filterKeys { it !in pending })
                    setRejected(context, rejected.value.filterKeys { it !in pending })
                }
                // No route on the server: clear all local state.
                if (body.route == null) {
                    setLocal(context, emptyMap())
                    setRejected(context, emptyMap())
                    setFinish(context, Finish())
                }
                // Writes the new route after pruning. Any exception, from init, the call or the
                // writes, makes refresh return false, and nothing assigned before the throw is
                // rolled back.
                save(context)
                true
            } else false
        } catch (e: Throwable) {
            false
        }
    }

    @Synchronized
    fun mark(context: Context, orderId: Int, l: Local) {
        val app = context.applicationContext
        load(app)
        // Adding the pair replaces any earlier outcome stored for this orderId.
        setLocal(app, local.value + (orderId to l))
        // A fresh action supersedes an earlier refusal for the same stop.
        setRejected(app, rejected.value - orderId)
    }

    /** Marks the finish action as pending. */
    fun finishing(context: Context) {
        val app = context.applicationContext
        load(app)
        setFinish(app, Finish(pending = true))
    }

    @Synchronized
    fun markStarted(context: Context) {
        val app = context.applicationContext
        // Only the route status changes. If there is no envelope or no route, the state is
        // unchanged and save just writes it again.
        state.value = state.value?.copy(route = state.value?.route?.copy(status = "in_progress"))
        save(app)
    }

    fun submit(context: Context, actions: List<DeliveryAction>, onSaved: () -> Unit = {}): Deferred<Boolean> {
        val app = context.applicationContext
        // The outbox is built once and then reused, so its callbacks keep the application context
        // of the first caller.
        val o = outbox ?: synchronized(this) {
            outbox ?: DeliveryOutbox(
                CoroutineScope(SupervisorJob() + Dispatchers.IO),
                { acts -> TripRepository(app).enqueueDelivery(acts) },
                { oneShotFix(app)?.let { it.lat to it.lon } },
                { ids, lat, lon -> TripRepository(app).locateDelivery(ids, lat, lon) },
                { acts, msg -> notQueued(app, acts, msg) },
                { TripSyncWorker.syncNow(app) },
            ).also { outbox = it }
        }
        return o.submit(actions, onSaved)
    }

    /** The actions could not be queued: fold the failure message into the state. */
    @Synchronized
    private fun notQueued(context: Context, actions: List<DeliveryAction>, message: String) {
        load(context)
        val after = DeliveryState.onNotQueued(
            DeliverySnapshot(state.value, local.value, rejected.value, finish.value), actions, message,
        )
        apply(context, after)
    }

    /**
     * A worker result for a delivery action; the order id is read from the JSON note.
     */
    @Synchronized
    fun onSent(context: Context, action: String, note: String?, refusal: String?) {
        load(context)
        // Gson reads numbers in an untyped Map as Double, so a note of {"order": 42} gives 42.0
        // and then 42. A missing, non-numeric or unparsable note gives null, which is still passed
        // to DeliveryState.
        val id = runCatching {
            (gson.fromJson(note, Map::class.java)?.get("order") as? Number)?.toInt()
        }.getOrNull()
        val after = DeliveryState.onSent(
            DeliverySnapshot(state.value, local.value, rejected.value, finish.value), action, id, refusal,
        )
        apply(context, after)
    }

    /** Persist a snapshot only where it changed. */
    private fun apply(context: Context, after: DeliverySnapshot) {
        // The route has no setter of its own, so its flow update and save are done here.
        if (after.env != state.value) {
            state.value = after.env; save(context)
        }
        if (after.local != local.value) setLocal(context, after.local)
        if (after.rejected != rejected.value) setRejected(context, after.rejected)
        if (after.finish != finish.value) setFinish(context, after.finish)
    }

    internal fun setLocal(context: Context, m: Map<Int, Local>) {
        local.value = m
        // The flow changes before the write. SharedPreferences apply() commits asynchronously, so
        // observers see the new map even if the process dies before it reaches disk.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_LOCAL, gson.toJson(m.map { (k, v) -> Entry(k, v) }.toTypedArray())).apply()
    }

    internal fun setRejected(context: Context, m: Map<Int, String>) {
        rejected.value = m
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_REJECTED, gson.toJson(m.map { (k, v) -> Refusal(k, v) }.toTypedArray())).apply()
    }

    internal fun setFinish(context: Context, f: Finish) {
        finish.value = f
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_FINISHING, f.pending).putString(KEY_FINISH_ERROR, f.error).apply()
    }

    internal fun save(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_ROUTE, gson.toJson(state.value)).apply()
    }
}
