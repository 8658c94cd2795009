/*
 * Holds one signed-in owner's chat screen state and a persistent outbox of staged file sends, with
 * the server calls and storage folder supplied by the backend. attach must run before sending: it
 * starts a single owner watcher and, on a new owner, clears everything through detach, then
 * reloads that owner's outbox index with every item marked failed. enqueue and retry pass an item
 * through keep, which moves the file into the outbox folder and rewrites the index, and then
 * through start, which runs ChatUpload in a coroutine. The outbox flow and the jobs map are keyed
 * by clientId, and every job result is discarded once the owner changes or the item leaves the
 * outbox.
 */
package com.dalvotra.app.ui.staff

import android.content.Context
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffChatMessageDto
import com.dalvotra.app.data.api.StaffChatRoomsDto
import com.dalvotra.app.data.api.StaffChatUploadRequest
import com.dalvotra.app.data.api.StaffClient
import com.dalvotra.app.domain.ChatOutboxFile
import com.dalvotra.app.domain.ChatUpload
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Chat state and the outbox of staged sends, kept for the signed-in owner.
 * [ChatBackend] supplies the server calls and the storage folder.
 */
class ChatStore(val backend: ChatBackend) {

    /**
     * SupervisorJob keeps one failed send from cancelling the other sends or the owner watcher,
     * and the Main dispatcher keeps every state change on one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * The folder is created on every call, so callers never need to check that it exists.
     */
    private fun dir(ctx: Context): File =
        File(ctx.applicationContext.filesDir, backend.folder).apply { mkdirs() }

    // ── outbox ──
    enum class OutState { SENDING, FAILED }
    /**
     * One staged send; clientId ties it to the outbox, the jobs map and the upload request, and
     * path moves into the outbox folder once keep adopts the file.
     */
    data class Out(
        val roomId: Int,
        val kind: String,
        val path: String,
        val mime: String,
        val durationSec: Int?,
        val clientId: String,
        val state: OutState,
        val error: String? = null,
    )

    /**
     * Items are never mutated; replace swaps in copies by clientId, and insertion order is kept.
     */
    val outbox = MutableStateFlow<List<Out>>(emptyList())

    // ── rooms list ──
    var rooms: StaffChatRoomsDto? = null
    /** Emits the room id whenever a staged send is delivered. */
    val delivered = MutableSharedFlow<Int>(extraBufferCapacity = 16)

    // ── open thread ──
    var openId: Int? = null
    val drafts = HashMap<Int, String>()                 // by room id
    val textIds = HashMap<Int, Pair<String, String>>()  // by room id
    val threads = HashMap<Int, Thread>()                // by room id

    /** A loaded thread with its paging cursor. */
    class Thread(
        val list: List<StaffChatMessageDto>,
        val cursor: Long,
        val more: Boolean,
    )

    var autoOpened = false

    // ── the owner guard ──
    // All state belongs to the signed-in owner; a change of owner clears it.
    private var owner: String? = null
    /**
     * True from attach until detach, even when no owner is signed in.
     */
    private var attached = false
    /**
     * Ensures the owner collector is launched once per store; detach never cancels it.
     */
    private var watching = false
    /**
     * At most one running job per clientId.
     */
    private val jobs = HashMap<String, Job>()

    fun attach(ctx: Context) {
        val app = ctx.applicationContext
        if (!watching) {
            watching = true
            scope.launch {
                // A change of owner only clears state here; the new owner's outbox is loaded by
                // the next attach.
                backend.owners(app).collect { now ->
                    if (attached && now != owner) detach()
                }
            }
        }
        val current = backend.owner(app)
        // Calling attach twice for owner "a" keeps state, but if the owner is now "b" everything
        // is cleared and reloaded for "b".
        if (attached && current == owner) return
        detach()
        attached = true
        owner = current
        outbox.value = if (current == null) {
            // Nobody is signed in: the staged files are deleted.
            ChatOutboxFile.wipe(dir(app))
            emptyList()
        } else {
            // No job exists for reloaded items, so they wait as FAILED until retry.
            ChatOutboxFile.load(dir(app), current).map { e ->
                Out(e.roomId, e.kind, File(dir(app), e.fileName).absolutePath, e.mime,
                    e.durationSec, e.clientId, OutState.FAILED)
            }
        }
    }

    private fun detach() {
        // State is cleared before the jobs are cancelled, so alive() in any of them already
        // returns false.
        val pending = jobs.values.toList()
        jobs.clear()
        attached = false
        owner = null
        rooms = null
        openId = null
        autoOpened = false
        drafts.clear()
        textIds.clear()
        threads.clear()
        outbox.value = emptyList()
        // Cancel the sends that were in flight for the previous owner.
        pending.forEach { it.cancel() }
    }

    /** Clears all state and deletes the staged files. */
    fun reset(ctx: Context) {
        detach()
        // Deletes the staged files of whichever owner they belonged to.
        ChatOutboxFile.wipe(dir(ctx))
    }

    // ─────────────────────────────────────────────────────────────────
    // Outbox — staged sends
    // ─────────────────────────────────────────────────────────────────

    /** Moves the payload into the outbox folder if it is not there yet and
     *  saves the index. If either step fails the item is marked failed and
     *  null is returned. */
    private fun keep(ctx: Context, item: Out): Out? {
        var it = item
        var kept = true
        if (!inOutbox(ctx, it)) {
            // Returns null when the move fails; the item then keeps its old path.
            val adopted = ChatOutboxFile.adopt(dir(ctx), File(it.path), it.clientId)
            if (adopted == null) {
                kept = false
            } else {
                it = it.copy(path = adopted.absolutePath)
                // The new path must be in outbox.value before save, because save indexes only
                // items whose file sits in the folder.
                replace(it)
            }
        }
        if (kept && save(ctx)) return it
        replace(it.copy(state = OutState.FAILED, error = ctx.getString(R.string.staff_chat_keep_failed)))
        return null
    }

    private fun inOutbox(ctx: Context, item: Out) = File(item.path).parentFile == dir(ctx)

    private fun save(ctx: Context): Boolean {
        // With no owner nothing is written, so keep marks the item failed.
        val user = owner ?: return false
        return ChatOutboxFile.save(dir(ctx), user,
            outbox.value.filter { inOutbox(ctx, it) }.map {
                ChatOutboxFile.Entry(
                    it.roomId, it.kind, File(it.path).name, it.mime,
                    it.durationSec, it.clientId,
                )
            },
        )
    }

    private fun replace(item: Out) {
        // If the clientId is no longer listed, for example after drop, nothing changes.
        outbox.value = outbox.value.map { if (it.clientId == item.clientId) item else it }
    }

    fun enqueue(ctx: Context, roomId: Int, kind: String, file: File, mime: String, durationSec: Int?) {
        val app = ctx.applicationContext
        // The UUID's 36 characters minus 4 dashes leave 32 hex digits after the "and-" prefix.
        val id = "and-${UUID.randomUUID().toString().replace("-", "")}"
        val item = Out(roomId, kind, file.absolutePath, mime, durationSec, id, OutState.SENDING)
        // Listed before keep so that replace inside keep finds it.
        outbox.value = outbox.value + item
        // Only an item that could be kept is sent; otherwise it stays listed as failed.
        val kept = keep(app, item) ?: return
        start(app, kept)
    }

    fun retry(ctx: Context, clientId: String) {
        val app = ctx.applicationContext
        val item = outbox.value.find { it.clientId == clientId } ?: return
        // Prevents a second job for an item already sending.
        if (item.state == OutState.SENDING) return
        val now = item.copy(state = OutState.SENDING, error = null)
        replace(now)
        val kept = keep(app, now) ?: return
        start(app, kept)
    }

    fun drop(ctx: Context, clientId: String) {
        val item = outbox.value.find { it.clientId == clientId } ?: return
        // Removing the item would also make alive() false, but cancelling stops the network calls
        // sooner.
        jobs.remove(clientId)?.cancel()
        outbox.value = outbox.value.filterNot { it.clientId == clientId }
        // The file is deleted whether or not keep had already moved it into the folder.
        runCatching { File(item.path).delete() }
        save(ctx.applicationContext)
    }

    private fun start(app: Context, item: Out) {
        val user = owner ?: return
        jobs.remove(item.clientId)?.cancel()   // one job per staged send
        // Checks the owner captured at start, the backend's current owner and that the item is
        // still listed; ChatUpload gets it and it is checked again afterwards.
        val alive = {
            owner == user && backend.owner(app) == user &&
                outbox.value.any { it.clientId == item.clientId }
        }
        val job = scope.launch {
            val file = File(item.path)
            val req = StaffChatUploadRequest(
                item.kind, item.mime, file.length(), item.durationSec, item.clientId,
            )
            val outcome = try {
                ChatUpload.run(
                    alive = alive,
                    slot = {
                        when (val u = backend.upload(app, item.roomId, req)) {
                            is ChatCall.Ok -> when {
                                // A returned message means the server already has this clientId,
                                // so nothing is uploaded again.
                                u.value.message != null -> ChatUpload.Slot.AlreadySent
                                u.value.upload != null -> {
                                    val s = u.value.upload
                                    // A Content-Type header from the slot wins over the item's own
                                    // mime.
                                    ChatUpload.Slot.Upload(
                                        s.id, s.url, s.headers?.get("Content-Type") ?: item.mime,
                                    )
                                }
                                else -> ChatUpload.Slot.Refused(null)
                            }
                            is ChatCall.Failed -> ChatUpload.Slot.Refused(u.message)
                        }
                    },
                    put = { s ->
                        file.exists() &&
                            StaffClient.putFile(s.url, s.contentType, file)
                    },
                    done = { callId ->
                        when (val d = backend.uploadDone(app, callId)) {
                            is ChatCall.Ok -> null
                            is ChatCall.Failed -> d.message
                        }
                    },
                )
            } catch (e: CancellationException) {
                // Rethrown so cancellation still stops the job instead of being turned into a
                // failure below.
                throw e
            } catch (e: Exception) {
                // Any other exception becomes a failure shown with the default upload-failed text.
                ChatUpload.Outcome.Failed(null)
            }

            // Results for a changed owner or a dropped item are discarded.
            if (!alive()) return@launch
            when (outcome) {
                ChatUpload.Outcome.Sent -> {
                    outbox.value = outbox.value.filterNot { it.clientId == item.clientId }
                    runCatching { file.delete() }
                    save(app)
                    // The room id goes out without suspending; with 16 ids already buffered the
                    // emit is dropped.
                    delivered.tryEmit(item.roomId)
                }
                // The item is left as it is.
                ChatUpload.Outcome.Abandoned -> Unit
                is ChatUpload.Outcome.Failed -> {
                    // Looked up again because the listed copy may differ from the one captured at
                    // start.
                    outbox.value.find { it.clientId == item.clientId }?.let {
                        replace(it.copy(
                            state = OutState.FAILED,
                            error = outcome.message ?: app.getString(R.string.staff_chat_upload_failed),
                        ))
                    }
                }
            }
        }
        jobs[item.clientId] = job
        // Removes the entry only if it still holds this job, so a newer job started for the same
        // clientId keeps its slot.
        job.invokeOnCompletion { if (jobs[item.clientId] === job) jobs.remove(item.clientId) }
    }
}

/**
 * Each of the three stores has its own backend, folder, owner guard and outbox.
 */
val staffChatStore: ChatStore = ChatStore(StaffRoomsBackend)

val driverChatStore: ChatStore = ChatStore(DriverChatBackend)

val staffDriverChatStore: ChatStore = ChatStore(StaffDriversBackend)
