/*
 * Keeps the driver's current trip and an outbox of trip, stop, media and delivery events, and
 * sends that outbox to the server. Enqueue methods check the access policy, then write rows to the
 * database outbox. flush takes the head row again and again, passes it to send and its helpers,
 * and deletes the row, marks it failed or keeps it according to the Sent result. A successful
 * state-changing send calls refresh, which stores the trip in preferences, publishes it to one
 * StateFlow and raises notifications from the change. The locks and the flow live in the
 * companion, so every instance shares them.
 */
package com.dalvotra.app.domain

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.dalvotra.app.BuildConfig
import com.dalvotra.app.data.api.ClientMeta
import com.dalvotra.app.data.api.CountingRequestBody
import com.dalvotra.app.data.api.CurrentTripResponse
import com.dalvotra.app.data.api.DeliveryActionRequest
import com.dalvotra.app.data.api.DeliveryProofRequest
import com.dalvotra.app.data.api.DriverEnvelope
import com.dalvotra.app.data.api.RetrofitClient
import com.dalvotra.app.data.api.RouteDto
import com.dalvotra.app.data.api.StopMediaSlotRequest
import com.dalvotra.app.data.api.StopReportRequest
import com.dalvotra.app.data.api.TripActionRequest
import com.dalvotra.app.data.api.TripDto
import com.dalvotra.app.data.db.AppDatabase
import com.dalvotra.app.data.db.TripOutboxEntity
import com.dalvotra.app.service.EventNotifications
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Needs a Context for preferences, the database, the access gate and the connectivity service.
 */
class TripRepository(private val context: Context) {

    /**
     * Rows in this DAO are the unit of work for flush; each row is one event or one file to send.
     */
    private val outbox = AppDatabase.getInstance(context).tripOutboxDao()
    private val api = RetrofitClient.apiService
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()

    init {
        RetrofitClient.init(context)
    }

    /**
     * Runs under refreshLock and always returns something usable: the fresh body on success,
     * otherwise the cached snapshot, including when the request throws.
     */
    suspend fun refresh(): CurrentTripResponse? = withContext(Dispatchers.IO) {
        refreshLock.withLock { try {
            val response = api.currentTrip()
            val body = response.body()
            // При отказе код и причину доступа берём из тела ошибки.
            val envelope = if (!response.isSuccessful) {
                response.errorBody()?.string()?.let {
                    try { gson.fromJson(it, DriverEnvelope::class.java) } catch (_: Throwable) { null }
                }
            } else null
            // The gate is updated on every response, whether it succeeded or failed.
            AccessGate.set(context, AccessState.from(response.code(), envelope?.code, envelope?.reason))

            if (response.isSuccessful && body != null) {
                body.dispatcher?.let { DispatcherContact.remember(context, it) }
                // The old snapshot is read before it is overwritten, so announce can compare old
                // and new.
                val previous = cached()
                prefs.edit().putString(KEY_CURRENT, gson.toJson(body)).apply()
                // Publishing to the shared flow updates every observer, whichever instance called
                // refresh.
                currentState.value = body
                announce(previous, body)
                body
            } else cached()
        } catch (e: Exception) { cached() } }
    }

    /** Один поток рейса на всех подписчиков; пока он пуст — берём копию с диска. */
    fun observeCurrent(): StateFlow<CurrentTripResponse?> {
        // Disk is read only while the flow is empty; once refresh has published, the stored copy
        // is no longer consulted here.
        if (currentState.value == null) currentState.value = cached()
        return currentState
    }

    /**
     * Returns null when nothing is stored or the stored JSON cannot be parsed.
     */
    fun cached(): CurrentTripResponse? = try {
        gson.fromJson(prefs.getString(KEY_CURRENT, null), CurrentTripResponse::class.java)
    } catch (_: Throwable) { null }

    /** Уведомления по разнице кадров; рейсы, закрытые самим водителем, уходят в TripEvents.diff. */
    private suspend fun announce(previous: CurrentTripResponse?, current: CurrentTripResponse) {
        // Notification errors are swallowed, so refresh still returns the body.
        try {
            EventNotifications.trip(
                context,
                TripEvents.diff(previous, current, closedByDriver())
            )
        } catch (e: Exception) { e.printStackTrace() }
    }

    /** Рейсы, завершённые самим водителем: сохранённые и ещё стоящие в очереди. */
    private suspend fun closedByDriver(): Set<Int> {
        // The union holds ids confirmed by flush plus queued "complete" rows; rows with a null
        // trip id are dropped by mapNotNull.
        val fromServer = completedIds().toSet()
        val fromOutbox = outbox.all().filter { it.action == "complete" }.mapNotNull { it.tripId }
        return fromServer + fromOutbox
    }

    /**
     * An unset value becomes "", which splits to [""] and yields an empty list; "12,15" yields
     * [12, 15]; non-numeric parts are skipped.
     */
    private fun completedIds(): List<Int> =
        (prefs.getString(KEY_COMPLETED, null) ?: "").split(',')
            .mapNotNull { it.toIntOrNull() }

    private fun rememberCompleted(tripId: Int) {
        // Храним только последние 10 id.
        val ids = (completedIds() + tripId).takeLast(10)
        prefs.edit().putString(KEY_COMPLETED, ids.joinToString(",")).apply()
    }

    /**
     * Live stream of the outbox for the UI; pending returns a one-off snapshot of the same rows.
     */
    fun observeOutbox(): Flow<List<TripOutboxEntity>> = outbox.observe()

    suspend fun pending() = outbox.all()

    /** Маршруты; при сбое или пустом ответе — сохранённая копия. */
    suspend fun routes(): List<RouteDto> = withContext(Dispatchers.IO) {
        // A present but empty list from the server overwrites the cache; a missing list, a failed
        // response or an exception falls back to the cached copy.
        try {
            val response = api.tripRoutes()
            val routes = response.body()?.routes
            if (response.isSuccessful && routes != null) {
                prefs.edit().putString(KEY_ROUTES, gson.toJson(routes)).apply()
                routes
            } else cachedRoutes()
        } catch (e: Exception) { cachedRoutes() }
    }

    private fun cachedRoutes(): List<RouteDto> = try {
        // The TypeToken keeps the element type, so Gson builds RouteDto objects rather than maps.
        val type = object : TypeToken<List<RouteDto>>() {}.type
        gson.fromJson<List<RouteDto>>(prefs.getString(KEY_ROUTES, null), type)
    } catch (_: Throwable) { null } ?: emptyList()

    /**
     * Set by flush when the server rejects a row. reportLoading, enqueueStop and enqueue clear it.
     * The media and delivery enqueues leave it as it is.
     */
    fun lastRejection(): String? = prefs.getString(KEY_REJECTION, null)
    fun clearRejection() { prefs.edit().remove(KEY_REJECTION).apply() }

    /** Погрузка = событие + фото. Фото передаются парами (вид, путь). */
    suspend fun reportLoading(
        photos: List<Pair<String, String>>,
        lat: Double?,
        lon: Double?,
        zoneOverride: Boolean = false,
    ): Boolean = withContext(Dispatchers.IO) {
        // When the policy forbids queuing, nothing is written and the caller gets false.
        if (!AccessPolicy.canEnqueue(AccessGate.state(context))) return@withContext false
        clearRejection()
        // The loading event and its photos share one timestamp.
        val now = System.currentTimeMillis()
        // Событие — первым, фото за ним в той же очереди.
        outbox.insert(TripOutboxEntity(
            action = "loading", occurredAt = now,
            latitude = lat, longitude = lon,
            note = if (zoneOverride) "zone_override" else null,
        ))
        // Photo rows are written without a trip id. After the loading event succeeds, send
        // rewrites them with the new trip id; a photo row still lacking one when sent is treated
        // as delivered and leaves the queue.
        photos.forEach { (kind, path) ->
            outbox.insert(TripOutboxEntity(action = "photo", occurredAt = now, photoPath = path, photoKind = kind))
        }
        true
    }

    /** Остановка в пути: событие stop в очередь; возвращает id записи. */
    suspend fun enqueueStop(
        tripId: Int?, lat: Double?, lon: Double?, note: String?,
    ): Long? = withContext(Dispatchers.IO) {
        if (!AccessPolicy.canEnqueue(AccessGate.state(context))) return@withContext null
        clearRejection()
        // Returns the new row id, which is passed later as stopRef to enqueueStopMedia. Any
        // outcome stored under that id is cleared.
        outbox.insert(TripOutboxEntity(
            action = "stop",
            tripId = tripId, latitude = lat, longitude = lon,
            note = note,
        )).also { StopMediaOutcome.clear(context, it) }
    }

    /** Фото или видео к остановке stopRef — в ту же очередь, что и сама остановка. */
    suspend fun enqueueStopMedia(
        stopRef: Long, tripId: Int?, kind: String, path: String, durationSec: Int?,
    ): Long? = withContext(Dispatchers.IO) {
        if (!AccessPolicy.canEnqueue(AccessGate.state(context))) return@withContext null
        // A fresh random key is sent as client_id with the slot request. Because it is stored in
        // the row, each retry of the same row sends the same key.
        val reportKey = UUID.randomUUID().toString()
        outbox.insert(TripOutboxEntity(
            action = "stop_media",
            tripId = tripId, photoPath = path, photoKind = kind,
            // stopRef|ключ|длительность
            note = "$stopRef|$reportKey|${durationSec ?: ""}",
        )).also { StopMediaOutcome.clear(context, it) }
    }

    /** События доставки — в очередь одной пачкой. */
    suspend fun enqueueDelivery(actions: List<DeliveryAction>): List<Long>? = withContext(Dispatchers.IO) {
        if (!AccessPolicy.canEnqueue(AccessGate.state(context))) return@withContext null
        val now = System.currentTimeMillis()
        // One insertAll for the whole batch. Each payload is stored as JSON in note and read back
        // by parseNote. The returned row ids feed locateDelivery.
        outbox.insertAll(actions.map { action ->
            TripOutboxEntity(
                action = action.action, occurredAt = now,
                photoPath = action.file, photoKind = action.kind,
                note = gson.toJson(action.payload),
            )
        })
    }

    /** Дописать координаты к уже поставленным в очередь событиям доставки. */
    suspend fun locateDelivery(ids: List<Long>, lat: Double, lon: Double) {
        // Coordinates are added after queuing. flush asks DeliveryOutbox.waitsForFix about the
        // head row's latitude and age, and may hold the queue until they arrive.
        withContext(Dispatchers.IO) { outbox.setLocation(ids, lat, lon) }
    }

    suspend fun enqueue(
        action: String,
        tripId: Int?,
        lat: Double?,
        lon: Double?,
        routeId: Int? = null,
        destination: String? = null,
        note: String? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        // Generic enqueue for the other actions; the same policy check applies as in the other
        // enqueue methods.
        if (!AccessPolicy.canEnqueue(AccessGate.state(context))) return@withContext false
        clearRejection()
        outbox.insert(TripOutboxEntity(
            action = action, tripId = tripId,
            latitude = lat, longitude = lon,
            routeId = routeId, destinationText = destination,
            note = note,
        ))
        true
    }

    /** Отправить очередь по порядку. true — очередь опустела, false — отправка остановлена. */
    suspend fun flush(): Boolean = withContext(Dispatchers.IO) {
        // The access check runs before the lock is taken, so a blocked driver does not wait on
        // another flush.
        if (!AccessPolicy.canEnqueue(AccessGate.state(context))) return@withContext false
        flushLock.withLock {
        try {
        var photosDelivered = 0
        while (true) {
            // The whole outbox is read again on each pass, because send can add, reassign or
            // rewrite rows (the loading branch rewrites photo rows).
            val batch = outbox.all()
            val item = batch.firstOrNull() ?: break
            // Returning here leaves the row in place. The finally block still closes the progress
            // display.
            if (DeliveryOutbox.waitsForFix(item.action, item.latitude, item.occurredAt, System.currentTimeMillis())) {
                return@withContext false
            }
            // Example: three upload rows queued and one already sent gives done = 1 and total = 1
            // + 2 = 3.
            if (item.action in UPLOAD_ACTIONS) UploadProgress.start(
                Upload.Kind.TRIP_PHOTOS,
                done = photosDelivered,
                total = photosDelivered + batch.count { it.action in UPLOAD_ACTIONS },
            )

            // Cancellation is rethrown so it stops the coroutine instead of becoming a retry. Any
            // other exception becomes Retry with the class name and message; an IOException also
            // marks the network as lost.
            val outcome = try {
                send(item)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (e is IOException) UploadProgress.lostNetwork()
                Sent.Retry("${e.javaClass.simpleName}: ${e.message ?: ""}")
            }
            when (outcome) {
                is Sent.Ok -> {
                    // The completed id is recorded before refresh, so the diff inside announce
                    // already treats that trip as closed by the driver.
                    if (item.action == "complete") item.tripId?.let { rememberCompleted(it) }
                    // refresh runs before the row is deleted, so the new server frame is read
                    // while this row still counts as pending.
                    if (item.action in STATE_ACTIONS) refresh()
                    outbox.delete(item.id)
                    if (item.action in UPLOAD_ACTIONS) photosDelivered++
                    if (item.action.startsWith("dlv_")) DeliveryRepository.onSent(context, item.action, item.note, null)
                }
                is Sent.Retry -> { outbox.failed(item.id, outcome.message.take(200)); return@withContext false }
                is Sent.Rejected -> {
                    // A rejected row is dropped and the loop goes on. The reason is kept for
                    // lastRejection, and delivery rows pass it to DeliveryRepository.
                    outbox.delete(item.id)
                    if (item.action in UPLOAD_ACTIONS) photosDelivered++
                    prefs.edit().putString(KEY_REJECTION, outcome.message).apply()
                    if (item.action.startsWith("dlv_")) {
                        DeliveryRepository.onSent(context, item.action, item.note, outcome.message)
                    }
                }
            }
        }
        // true is reached only when the loop breaks on an empty queue.
        true
        } finally { UploadProgress.finish(Upload.Kind.TRIP_PHOTOS) }
        }
    }

    /**
     * Result of one send: Ok and Rejected remove the row, Retry keeps it and ends the flush.
     */
    private sealed interface Sent {
        /** Доставлено — убрать из очереди. */
        data object Ok : Sent
        /** Отказ сервера — убрать из очереди и сохранить причину. */
        data class Rejected(val message: String) : Sent
        /** Оставить в очереди и повторить позже. */
        data class Retry(val message: String) : Sent
    }

    /**
     * Dispatches on the row's action. Returning Ok for rows that cannot be sent (no trip, no file,
     * unknown action) removes them from the queue.
     */
    private suspend fun send(item: TripOutboxEntity): Sent {
        // attempt counts this try, so a row that has never been tried is sent with attempt 1.
        val client = ClientMeta(
            attempt = item.attempts + 1,
            app_version = BuildConfig.VERSION_NAME,
            net = netType(),
        )
        val meta = TripActionRequest(
            occurred_at = iso(item.occurredAt),
            latitude = item.latitude, longitude = item.longitude,
            route_id = item.routeId, destination_text = item.destinationText,
            zone_override = if (item.note == "zone_override") true else null,
            client = client,
        )

        when (item.action) {
            "photo" -> {
                // A photo with no trip id or no path, or whose file is gone, is treated as
                // delivered.
                val tripId = item.tripId ?: return Sent.Ok
                val file = File(item.photoPath ?: return Sent.Ok)
                if (!file.exists()) return Sent.Ok
                val body = CountingRequestBody(
                    file.asRequestBody("image/jpeg".toMediaType()),
                ) { sent, total -> UploadProgress.bytes(sent, total) }
                val response = api.uploadTripDocument(
                    tripId, item.photoKind ?: "other", file.lastModified(), body,
                )
                UploadProgress.reachedServer()
                // Only HTTP failures go to classify; network exceptions are caught in flush.
                return if (response.isSuccessful) Sent.Ok else classify(response.code(), response.errorBody()?.string())
            }
            "stop" -> {
                // A stop without a trip is marked failed and removed.
                val tripId = item.tripId ?: return Sent.Ok.also {
                    StopMediaOutcome.set(context, item.id, "failed")
                }
                // категория|итог
                val parts = (item.note ?: "other|").split("|", limit = 2)
                val response = api.reportStop(tripId, StopReportRequest(
                    occurred_at = meta.occurred_at, latitude = meta.latitude,
                    longitude = meta.longitude,
                    reason = parts[0],
                    comment = parts.getOrNull(1)?.trim()?.ifBlank { null },
                    client = meta.client,
                ))
                UploadProgress.reachedServer()
                if (response.isSuccessful) {
                    response.body()?.stop?.let {
                        // The server stop id is stored under stop_link_ plus the local row id.
                        // Example: row 17 and server stop 305 give stop_link_17 = 305, which
                        // sendStopMedia looks up.
                        prefs.edit().putInt(STOP_LINK + item.id, it.id).apply()
                    }
                    StopMediaOutcome.set(context, item.id, "delivered")
                    return Sent.Ok
                }
                val sent = classify(response.code(), response.errorBody()?.string())
                // Only a rejection marks the stop failed; a Retry leaves it pending.
                if (sent is Sent.Rejected) StopMediaOutcome.set(context, item.id, "failed")
                return sent
            }
            "stop_media" -> {
                return sendStopMedia(item)
            }
            "dlv_proof" -> return sendDeliveryProof(item)
            "dlv_finish", "dlv_deliver", "dlv_start",
            "dlv_fail", "dlv_point" -> return sendDelivery(item, iso(item.occurredAt), client)
            "unload", "complete", "start" -> {
                val tripId = item.tripId ?: return Sent.Ok
                val response = api.tripAction(tripId, item.action, meta)
                UploadProgress.reachedServer()
                return if (response.isSuccessful) Sent.Ok
                else classify(response.code(), response.errorBody()?.string())
            }
            "empty", "loading" -> {
                // Both actions expect a trip in the body. Without one, the code and error body are
                // classified.
                val response = if (item.action == "empty") api.startEmpty(meta) else api.reportLoading(meta)
                UploadProgress.reachedServer()
                val trip = response.body()?.trip
                if (!response.isSuccessful || trip == null) return classify(response.code(), response.errorBody()?.string())
                // Записям в очереди без рейса проставляем полученный id.
                outbox.assignTrip(trip.id)
                // Фото погрузки стоят в очереди без рейса: ставим их заново с этим id, на том же месте.
                outbox.all().filter { it.action == "photo" && it.tripId == null }.forEach {
                    outbox.delete(it.id)
                    outbox.insert(it.copy(tripId = trip.id))
                }
            }
        }
        // Successful empty and loading, and any action not listed above, end here as Ok.
        return Sent.Ok
    }

    /** Медиа к остановке: слот, байты в хранилище, завершение. */
    private suspend fun sendStopMedia(item: TripOutboxEntity): Sent {
        // A missing path becomes File(""), which fails the exists check below.
        val file = File(item.photoPath ?: "")
        val tripId = item.tripId
        val parts = (item.note ?: "").split("|")
        // id остановки на сервере сохраняется после её отправки.
        val stopId = parts.getOrNull(0)?.toLongOrNull()
            ?.let { prefs.getInt(STOP_LINK + it, 0).takeIf { n -> n > 0 } }
        if (tripId == null || stopId == null || !file.exists()) {
            // A row that cannot be sent deletes its file, is marked failed and leaves the queue as
            // Ok.
            file.delete(); StopMediaOutcome.set(context, item.id, "failed"); return Sent.Ok
        }
        val kind = item.photoKind ?: "photo"
        val slot = api.stopMediaSlot(tripId, stopId, StopMediaSlotRequest(
            kind = kind,
            size = file.length(),
            duration_s = parts.getOrNull(2)?.toIntOrNull(),
            client_id = parts.getOrNull(1),
        ))
        UploadProgress.reachedServer()
        val upload = slot.body()?.upload
        val mediaId = slot.body()?.media?.id
        if (!slot.isSuccessful || upload == null || mediaId == null) {
            // Here 503 drops the media outright instead of going through classify, which would
            // retry it.
            if (slot.code() == 503) {
                file.delete(); StopMediaOutcome.set(context, item.id, "failed"); return Sent.Ok
            }
            val sent = classify(slot.code(), slot.errorBody()?.string())
            if (sent is Sent.Rejected) {
                file.delete(); StopMediaOutcome.set(context, item.id, "failed")
            }
            return sent
        }

        // The Content-Type header returned with the slot wins; otherwise the kind picks mp4 or
        // jpeg.
        val mime = upload.headers?.get("Content-Type")
            ?: if (kind == "video") "video/mp4" else "image/jpeg"
        // The blocking execute is acceptable because flush runs on Dispatchers.IO. The PUT goes
        // through uploadClient, not the API client.
        val blob = uploadClient.newCall(
            Request.Builder().url(upload.url)
                .put(CountingRequestBody(file.asRequestBody(mime.toMediaType())) { s, t ->
                    UploadProgress.bytes(s, t)
                }).build(),
        ).execute()
        // A storage failure retries the whole row, so the next attempt asks for a new slot.
        blob.use { if (!it.isSuccessful) return Sent.Retry("хранилище ответило ${it.code}") }

        // The done call tells the API the bytes are stored; only after it succeeds is the local
        // file deleted.
        val done = api.stopMediaDone(tripId, stopId, mediaId)
        if (!done.isSuccessful) {
            val sent = classify(done.code(), done.errorBody()?.string())
            if (sent is Sent.Rejected) StopMediaOutcome.set(context, item.id, "failed")
            return sent
        }
        file.delete()
        StopMediaOutcome.set(context, item.id, "delivered")
        return Sent.Ok
    }

    /** Событие доставки: параметры лежат в note как JSON. */
    private suspend fun sendDelivery(item: TripOutboxEntity, occurredAt: String, client: ClientMeta): Sent {
        // A null or unreadable note drops the row as Ok.
        val p = parseNote(item.note) ?: return Sent.Ok
        val geo = DeliveryActionRequest(
            occurred_at = occurredAt,
            latitude = item.latitude, longitude = item.longitude,
            pieces_delivered = optionalInt(p, "pieces"), recipient_name = p["recipient"] as? String,
            note = p["note"] as? String, reason = p["reason"] as? String,
            // route_id — кроме начала и завершения маршрута.
            route_id = if (item.action == "dlv_start" || item.action == "dlv_finish") null
                       else optionalInt(p, "route"),
        )
        // A missing route or order id drops the row as Ok.
        val response = when (item.action) {
            "dlv_start" -> api.deliveryStart(optionalInt(p, "route") ?: return Sent.Ok, geo)
            "dlv_finish" -> api.deliveryFinish(optionalInt(p, "route") ?: return Sent.Ok, geo)
            "dlv_deliver" -> api.deliveryDeliver(optionalInt(p, "order") ?: return Sent.Ok, geo)
            "dlv_fail" -> api.deliveryFail(optionalInt(p, "order") ?: return Sent.Ok, geo)
            else -> api.deliveryPoint(optionalInt(p, "order") ?: return Sent.Ok, geo)
        }
        UploadProgress.reachedServer()
        return if (response.isSuccessful) Sent.Ok else classify(response.code(), response.errorBody()?.string())
    }

    /** Gson читает числа как Double. */
    private fun optionalInt(p: Map<*, *>, key: String): Int? = (p[key] as? Number)?.toInt()

    /**
     * Casting a null result fails and lands in the catch, so a null note also gives null.
     */
    private fun parseNote(note: String?): Map<String, Any?>? = try {
        @Suppress("UNCHECKED_CAST")
        gson.fromJson(note, Map::class.java) as Map<String, Any?>
    } catch (_: Throwable) { null }

    /** Подтверждение доставки: слот, байты в хранилище, done. */
    private suspend fun sendDeliveryProof(item: TripOutboxEntity): Sent {
        val p = parseNote(item.note) ?: return Sent.Ok
        val order = optionalInt(p, "order") ?: return Sent.Ok
        val file = File(item.photoPath ?: "")
        // A missing file is rejected, not dropped, so flush stores this message for the driver.
        if (!file.exists()) return Sent.Rejected("Фото пропало с телефона — снимите ещё раз")

        val kind = item.photoKind ?: "photo"
        val slot = api.deliveryProofSlot(order, DeliveryProofRequest(
            kind = kind, size = file.length(),
            client_id = p["client"] as? String,
            purpose = p["purpose"] as? String,
            route_id = optionalInt(p, "route"),
        ))
        UploadProgress.reachedServer()
        val upload = slot.body()?.upload
        val proofId = slot.body()?.proof?.id
        if (!slot.isSuccessful || upload == null || proofId == null) {
            // Unlike stop media, a 503 on a proof slot keeps the row for a retry.
            if (slot.code() == 503) return Sent.Retry("хранилище недоступно")
            val sent = classify(slot.code(), slot.errorBody()?.string())
            // A rejected proof slot deletes the file, so that row is never sent again.
            if (sent is Sent.Rejected) file.delete()
            return sent
        }

        val mime = upload.headers?.get("Content-Type")
            ?: if (kind == "signature") "image/png" else "image/jpeg"
        val blob = uploadClient.newCall(
            Request.Builder().url(upload.url)
                .put(CountingRequestBody(file.asRequestBody(mime.toMediaType())) { sent, total ->
                    UploadProgress.bytes(sent, total)
                }).build(),
        ).execute()
        blob.use { if (!it.isSuccessful) return Sent.Retry("хранилище ответило ${it.code}") }

        val done = api.deliveryProofDone(order, proofId)
        // The file is deleted only after done succeeds; any earlier failure keeps it for the
        // retry.
        return if (done.isSuccessful) {
            file.delete()
            Sent.Ok
        } else classify(done.code(), done.errorBody()?.string())
    }

    /** 401, 408, 429 и 5xx — повторить позже, остальные коды — отказ. */
    private fun classify(code: Int, body: String?): Sent {
        // The reason comes from the envelope's error field, or a generic "server answered" text
        // with the code when the body is missing or unreadable.
        val parsed = body?.let {
            try { gson.fromJson(it, DriverEnvelope::class.java) } catch (_: Throwable) { null }
        }
        val reason = parsed?.error ?: "Сервер ответил $code"
        // Every classified failure updates the access gate as well.
        AccessGate.set(context, AccessState.from(code, parsed?.code, parsed?.reason))
        return when {
            // Example: 502 with no body retries; 403 with an error field is rejected with that
            // text.
            code == 401 || code == 429 || code == 408 || code in 500..599 -> Sent.Retry(reason)
            else -> Sent.Rejected(reason)
        }
    }

    private fun iso(millis: Long): String {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        // Millis 0 give "1970-01-01T00:00:00Z"; milliseconds are dropped.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(millis))
    }

    private fun netType(): String = try {
        // A missing service throws on !!, which the catch turns into "other".
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val c = cm.getNetworkCapabilities(cm.activeNetwork)
        when {
            c == null -> "none"
            // Wi-Fi is checked first, so a network offering both transports reports "wifi".
            c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
    } catch (_: Throwable) { "other" }

    companion object {
        private const val PREFS = "fleet_trip"
        private const val KEY_CURRENT = "current"
        private const val KEY_ROUTES = "routes"
        private const val KEY_REJECTION = "rejection"
        /**
         * Prefix joined with a local stop row id; the value is the server stop id.
         */
        private const val STOP_LINK = "stop_link_"
        // Id последних рейсов, завершённых водителем, через запятую.
        private const val KEY_COMPLETED = "completed_by_driver"

        /** Один flush за раз. */
        private val flushLock = Mutex()

        /** Один refresh за раз. */
        private val refreshLock = Mutex()

        /** Общий поток текущего рейса. */
        private val currentState = MutableStateFlow<CurrentTripResponse?>(null)

        /** После их отправки кадр рейса перечитывается с сервера. */
        private val STATE_ACTIONS =
            setOf("loading", "empty", "start", "unload", "complete")

        /**
         * Rows of these actions drive the upload progress counters in flush.
         */
        private val UPLOAD_ACTIONS = setOf("photo", "stop_media", "dlv_proof")

        /** Отдельный клиент для выгрузки файлов в хранилище — с длинными таймаутами. */
        private val uploadClient: OkHttpClient by lazy {
            // Built once on first use and used only for PUT requests to storage URLs.
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(180, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
        }

        /** Стадия рейса с учётом ещё не отправленных событий очереди. */
        fun effectiveStage(serverStage: String?, pending: List<TripOutboxEntity>): String? =
            replay(EffectiveTrip(serverStage, null, false), pending).stage

        /**
         * The empty flag starts true when the server trip has empty_started_at.
         */
        fun effectiveTrip(server: TripDto?, pending: List<TripOutboxEntity>): EffectiveTrip =
            replay(EffectiveTrip(server?.stage, server?.id, server?.empty_started_at != null), pending)

        /**
         * Folds queued rows over the server state in queue order. Example: stage
         * "loading_reported" with pending [start, unload] gives "in_transit", then "unloaded".
         * "complete" resets everything, "empty" starts a new empty run, and other actions leave
         * the state unchanged.
         */
        private fun replay(start: EffectiveTrip, pending: List<TripOutboxEntity>): EffectiveTrip =
            pending.fold(start) { acc, it ->
                when (it.action) {
                    "unload" -> acc.copy(stage = "unloaded")
                    "complete" -> EffectiveTrip(null, null, false)
                    "empty" -> EffectiveTrip("empty_run", null, true)
                    "start" -> acc.copy(stage = "in_transit")
                    "loading" -> if (acc.stage == null)
                        // With no current stage, loading starts a new trip whose id stays null
                        // until the server assigns one.
                        EffectiveTrip("loading_reported", null, false)
                    else
                        acc.copy(stage = "loading_reported")
                    else -> acc
                }
            }
    }
}
