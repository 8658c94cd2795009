package com.dalvotra.app.domain

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Persistent flat record of which per-stop media actually reached the server,
 * keyed by that stop's outbox id:
 *   - DELIVERED — the stop's media upload succeeded.
 *   - FAILED   — the upload was given up on.
 *
 * Outcomes are keyed by the outbox id, so they survive a process restart.
 * Backed by the `stop_media_outcome` SharedPreferences file and bounded to
 * [KEEP] entries.
 */
object StopMediaOutcome {

    /** Resolved state for one per-stop media row, surfaced in the UI. */
    enum class State { PENDING, DELIVERED, FAILED }

    /**
     * These exact strings are what gets stored and what stateOf compares against, so any other
     * stored value never resolves to DELIVERED.
     */
    const val DELIVERED = "delivered"
    const val FAILED = "failed"

    // Upper bound on stored outcomes; prune() evicts the lowest outbox ids on overflow.
    const val KEEP = 60

    private const val PREFS = "stop_media_outcome"

    /** In-memory mirror of the persisted map (outboxId -> outcome); [state] exposes it. */
    private val flow = MutableStateFlow<Map<Long, String>>(emptyMap())

    @Volatile
    private var loaded = false

    /** Current outcome map keyed by outbox id; loads from disk on first access. */
    fun state(context: Context): StateFlow<Map<Long, String>> {
        load(context)
        return flow
    }

    /** Hydrate the map from disk exactly once (idempotent). */
    @Synchronized
    private fun load(context: Context) {
        if (loaded) return
        val all = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).all
        // Non-numeric keys and non-string values are skipped in memory but left in the file.
        flow.value = all.mapNotNull { (k, v) ->
            val id = k.toLongOrNull() ?: return@mapNotNull null
            (v as? String)?.let { id to it }
        }.toMap()
        // This is set only after flow.value is filled, so later calls return early with the loaded
        // map.
        loaded = true
    }

    /** Record a stop's outcome (upsert) and persist; the newest entry may evict the oldest. */
    @Synchronized
    fun set(context: Context, outboxId: Long, outcome: String) {
        load(context)
        // The new entry counts toward KEEP before pruning. With ids 1..60 stored, adding 61 evicts
        // id 1.
        val updated = prune(flow.value + (outboxId to outcome), KEEP)
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val edits = prefs.edit()
        // Mirror the prune so evicted entries don't come back from disk.
        (flow.value.keys - updated.keys).forEach { edits.remove(it.toString()) }
        // An entry pruned at once is not written either.
        if (outboxId in updated) edits.putString(outboxId.toString(), outcome)
        edits.apply()
        // apply() updates the in-memory prefs at once and writes to disk in the background; the
        // flow is updated after the edit.
        flow.value = updated
    }

    /** Drop a stop's record, if present. */
    @Synchronized
    fun clear(context: Context, outboxId: Long) {
        load(context)
        // If the id is absent, this returns without writing or emitting.
        if (outboxId !in flow.value) return
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().remove(outboxId.toString()).apply()
        flow.value = flow.value - outboxId
    }

    /** Keep at most [keep] entries, evicting the lowest outbox ids (oldest). Pure. */
    fun prune(all: Map<Long, String>, keep: Int): Map<Long, String> =
        if (all.size <= keep) all else all.toSortedMap().entries.toList()
            .takeLast(keep).associateTo(LinkedHashMap()) { it.key to it.value }

    /**
     * Resolve one per-stop media row's state. Pure.
     *
     *   - no outbox id → FAILED.
     *   - recorded DELIVERED → DELIVERED.
     *   - recorded FAILED    → FAILED.
     *   - in the pending queue → PENDING.
     *   - otherwise (not queued and no record) → FAILED. A stop never reports
     *     DELIVERED without a recorded outcome.
     */
    fun stateOf(outboxId: Long?, inQueue: Set<Long>, outcomes: Map<Long, String>): State = when {
        outboxId == null -> State.FAILED
        // A recorded outcome wins over queue membership, so a row still in the queue shows its
        // record.
        outcomes[outboxId] == DELIVERED -> State.DELIVERED
        outcomes[outboxId] == FAILED -> State.FAILED
        outboxId in inQueue -> State.PENDING
        else -> State.FAILED
    }
}
