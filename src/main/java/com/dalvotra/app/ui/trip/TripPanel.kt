/*
 * Shows the driver's current trip and the one step its stage allows, and queues each step with a
 * position in the trip repository. TripRepository supplies the trip, the outbox and the routes.
 * Steps go through queue, reportLoadingAndStartWatch or sendStop, and each of these calls
 * TripSyncWorker.syncNow only once the repository has accepted the entry. A polling loop flushes
 * and refreshes the repository every 20 seconds and shows the newest refusal. Dialogs open when
 * their state holder (confirm, routeChoice, gpsOverride, sheetOpen) is set and close when it is
 * cleared. The tracking service is kept in step with the effective trip id and the capture
 * interval.
 */
package com.dalvotra.app.ui.trip

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.data.api.CurrentTripResponse
import com.dalvotra.app.data.api.RouteDto
import com.dalvotra.app.data.api.StopMediaLimitsDto
import com.dalvotra.app.domain.TripRepository
import com.dalvotra.app.domain.Upload
import com.dalvotra.app.domain.UploadProgress
import com.dalvotra.app.service.DispatcherWatch
import com.dalvotra.app.service.LocationTrackingService
import com.dalvotra.app.service.TrackingPrefs
import com.dalvotra.app.service.TripSyncWorker
import com.dalvotra.app.ui.UploadBar
import com.dalvotra.app.ui.fleetButtonShape
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The truck driver's trip: its stage and route, the last refusal from the server, and the step the
 * stage allows (take cargo with photos, start, unload, complete, empty run, report a stop). Each
 * step goes into the outbox and TripSyncWorker sends it; the trip's capture interval runs the
 * tracking service while the trip is live.
 */
@Composable
fun TripPanel(
    context: Context,
    hasLocation: Boolean,
    requestPhoto: (PhotoRequest) -> Unit,
    requestVideo: (VideoRequest) -> Unit,
) {
    // The repository is keyed on context, so the effects keyed on repo start again if a new
    // context arrives.
    val repo = remember(context) { TripRepository(context) }
    val scope = rememberCoroutineScope()
    val current by repo.observeCurrent().collectAsState()
    val outbox by repo.observeOutbox().collectAsState(emptyList())
    val upload by UploadProgress.state.collectAsState()
    // Seeded once from the repository; the poll loop overwrites it, and every accepted step clears
    // it to null.
    val rejection = remember { mutableStateOf(repo.lastRejection()) }
    val screenFix = remember { mutableStateOf(ScreenFix()) }
    var routes by remember { mutableStateOf(emptyList<RouteDto>()) }
    // Until this returns, routes is empty and askRoute goes on with a null route without asking.
    LaunchedEffect(repo) { routes = repo.routes() }
    // Never returns; it runs until the panel leaves the composition, which cancels it.
    LaunchedEffect(repo) { pollTripRepository(repo, rejection) }
    // Runs each time hasLocation becomes true; a null fix keeps the previous ScreenFix.
    LaunchedEffect(hasLocation) { if (hasLocation) oneShotFix(context)?.let { screenFix.value = ScreenFix(it) } }

    val cur = current ?: CurrentTripResponse()
    // The stage, tripId and startedEmpty that drive the buttons come from effectiveTrip, which
    // takes both the server's trip and the outbox.
    val trip = TripRepository.effectiveTrip(cur.trip, outbox)
    // Minutes to milliseconds, e.g. 5 → 300_000.
    val intervalMs = cur.capture_interval_min * 60_000L
    LaunchedEffect(trip.tripId, intervalMs) {
        val id = trip.tripId
        // Tracking restarts only when the stored ride or interval differs, e.g. ride 42 stored at
        // 300_000 while the server now says 10 min (600_000).
        if (id != null && (TrackingPrefs.rideId(context) != id || TrackingPrefs.intervalMs(context, 0L) != intervalMs)) {
            LocationTrackingService.startTracking(context, id, intervalMs)
        } else if (id == null && TrackingPrefs.rideId(context) != null) {
            LocationTrackingService.stopTracking(context)
        }
    }

    // Adapts tripPanelString to the array form StopSheet takes, spreading the array back into
    // varargs.
    val format: (Int, Array<out Any?>) -> String = remember(context) { { id, args -> tripPanelString(context, id, *args) } }
    // The question and the action to run on "yes"; non-null shows the dialog further down.
    val confirm = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    // Whether loaded routes are wanted, and what to do with the route picked.
    val routeChoice = remember { mutableStateOf<Pair<Boolean, (RouteDto?) -> Unit>?>(null) }
    var gpsOverride by remember { mutableStateOf(false) }
    val cargo = remember { mutableStateListOf<Pair<String, String>>() }
    var cargoOpen by remember { mutableStateOf(false) }
    val draft = remember { StopDraft() }
    var sheetOpen by remember { mutableStateOf(false) }
    val stopSent = remember { mutableStateOf(false) }

    // The point is taken when the coroutine runs, not when the button was pressed; rejection is
    // cleared and sync is started only if enqueue returns true.
    fun queue(action: String, tripId: Int?, route: RouteDto? = null) {
        scope.launch {
            val point = tripPanelActionPoint(cur, context, screenFix)
            if (repo.enqueue(action, tripId, point?.first, point?.second, route?.id, route?.destination_name)) {
                rejection.value = null
                TripSyncWorker.syncNow(context)
            }
        }
    }
    // With no route of the wanted kind, the step goes on at once with a null route; otherwise the
    // route dialog decides.
    fun askRoute(loaded: Boolean, then: (RouteDto?) -> Unit) {
        if (routes.none { it.loaded == loaded }) then(null) else routeChoice.value = loaded to then
    }
    // override is passed on to reportLoading; the GPS dialog's confirm calls this again with true.
    fun takeCargo(override: Boolean) {
        // Under a zone lock the server checks the point; with no fix the driver confirms the override.
        if (cur.zone_lock && !override && tripPanelActionPoint(cur, context, screenFix) == null) {
            gpsOverride = true
            return
        }
        // A copy is taken because the list is cleared after the report.
        val list = cargo.toList()
        scope.launch {
            reportLoadingAndStartWatch(repo, list, override, context, cur, screenFix, rejection)
            // Cleared and closed once the report call returns, whether or not the report was
            // queued.
            cargo.clear()
            cargoOpen = false
        }
    }

    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                cur.vehicle?.plate ?: tripPanelString(context, R.string.trip_title),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(stageLabel(context, trip.stage), fontSize = 17.sp)
            // An empty run shows its empty route, else its empty destination text; a loaded trip
            // shows route_name, else destination_text.
            val route = if (trip.startedEmpty) cur.trip?.empty_route_name ?: cur.trip?.empty_destination_text
                        else cur.trip?.route_name ?: cur.trip?.destination_text
            route?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            if (trip.stage == "loading_rejected") cur.trip?.loading_reject_reason?.let { Text(it, color = WARN_RED) }
            rejection.value?.let { Text(tripPanelString(context, R.string.trip_rejection, it), color = WARN_RED) }
            if (outbox.isNotEmpty()) {
                Text(tripPanelString(context, R.string.trip_pending, outbox.size), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Only trip photo uploads show a bar here.
            upload?.takeIf { it.kind == Upload.Kind.TRIP_PHOTOS }?.let {
                UploadBar(tripPanelString(context, R.string.trip_photos_sending, it.current, it.total), it.fraction)
            }
            val buttonModifier = Modifier.fillMaxWidth().height(52.dp)
            // A stage of "loading_reported" or "loading_confirmed" offers start with a loaded
            // route; "in_transit" offers unload, "unloaded" and "empty_run" offer complete, and
            // every other stage (null, assigned, rejected, unknown) offers take cargo or an empty
            // run.
            when (trip.stage) {
                "loading_reported", "loading_confirmed" -> Button(
                    onClick = { askRoute(true) { route -> queue("start", trip.tripId, route) } },
                    modifier = buttonModifier, shape = fleetButtonShape,
                ) { Text(tripPanelString(context, R.string.trip_start)) }
                "in_transit", "unloaded", "empty_run" -> {
                    // For example "in_transit" gives "unload"; "unloaded" and "empty_run" give
                    // "complete".
                    val next = if (trip.stage == "in_transit") "unload" else "complete"
                    val label = tripPanelString(context, if (next == "unload") R.string.trip_unload else R.string.trip_complete)
                    Button(
                        onClick = { confirm.value = tripPanelString(context, R.string.trip_confirm_step, label) to { queue(next, trip.tripId) } },
                        modifier = buttonModifier, shape = fleetButtonShape,
                    ) { Text(label) }
                    // A stop report is offered in transit and on an empty run, not after
                    // unloading.
                    if (trip.stage != "unloaded") OutlinedButton(
                        onClick = { sheetOpen = true },
                        modifier = buttonModifier, shape = fleetButtonShape,
                    ) { Text(tripPanelString(context, R.string.trip_stop_report)) }
                }
                else -> if (!cargoOpen) {
                    Button(onClick = { cargoOpen = true }, modifier = buttonModifier, shape = fleetButtonShape) {
                        TakeCargoButtonText(context)
                    }
                    // An empty run has no trip id yet and takes an unloaded route.
                    OutlinedButton(
                        onClick = { askRoute(false) { route -> queue("empty", null, route) } },
                        modifier = buttonModifier, shape = fleetButtonShape,
                    ) { Text(tripPanelString(context, R.string.trip_empty_run)) }
                } else {
                    // Shows how many cargo photos are held so far.
                    Text(tripPanelString(context, R.string.trip_cargo_photos, cargo.size))
                    // A null path means no picture was taken, and nothing is added.
                    OutlinedButton(
                        onClick = {
                            requestPhoto(PhotoRequest("cargo", tripPanelString(context, R.string.trip_cargo_hint)) { path ->
                                path?.let { cargo.add("cargo" to it) }
                            })
                        },
                        modifier = buttonModifier, shape = fleetButtonShape,
                    ) { Text(tripPanelString(context, R.string.trip_add_photo)) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Cancel deletes the photo files, because they will not be sent.
                        OutlinedButton(
                            onClick = { cargo.forEach { File(it.second).delete() }; cargo.clear(); cargoOpen = false },
                            modifier = Modifier.weight(1f).height(52.dp), shape = fleetButtonShape,
                        ) { TripCancelButtonText(context) }
                        // Needs at least one photo; "yes" goes through takeCargo without override.
                        Button(
                            onClick = { confirm.value = tripPanelString(context, R.string.trip_cargo_confirm, cargo.size) to { takeCargo(false) } },
                            enabled = cargo.isNotEmpty(),
                            modifier = Modifier.weight(1f).height(52.dp), shape = fleetButtonShape,
                        ) { TakeCargoButtonText(context) }
                    }
                }
            }
        }
    }

    // The state is cleared before the action runs, so an action that sets confirm again is not
    // lost.
    confirm.value?.let { (question, action) ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            text = { Text(question, fontSize = 17.sp) },
            confirmButton = { TextButton(onClick = { confirm.value = null; action() }) { TripYesText(context) } },
            dismissButton = { TextButton(onClick = { confirm.value = null }) { TripNoText(context) } },
        )
    }
    // Shown by takeCargo when a zone lock needs a point and none is known; confirm retries with
    // override.
    if (gpsOverride) {
        AlertDialog(
            onDismissRequest = { gpsOverride = false },
            text = { Text(tripPanelString(context, R.string.trip_gps_override_text), fontSize = 17.sp) },
            confirmButton = { TextButton(onClick = { gpsOverride = false; takeCargo(true) }) { GpsOverrideConfirmText(context) } },
            dismissButton = { TextButton(onClick = { gpsOverride = false }) { GpsOverrideCancelText(context) } },
        )
    }
    // Uses the same loaded filter as askRoute, so the list is never empty when it opens.
    routeChoice.value?.let { (loaded, then) ->
        AlertDialog(
            onDismissRequest = { routeChoice.value = null },
            title = { Text(tripPanelString(context, R.string.trip_route_pick)) },
            text = {
                Column {
                    routes.filter { it.loaded == loaded }.forEach { route ->
                        TextButton(onClick = { routeChoice.value = null; then(route) }, modifier = Modifier.fillMaxWidth()) {
                            Text("${route.name}: ${route.origin_name} → ${route.destination_name}")
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { routeChoice.value = null }) { TripCancelButtonText(context) } },
        )
    }
    if (sheetOpen) {
        // Missing server limits fall back to the DTO's defaults.
        val limits = cur.stop_media ?: StopMediaLimitsDto()
        StopSheet(
            draft = draft,
            limits = limits,
            sent = stopSent.value,
            progress = upload?.takeIf { it.kind == Upload.Kind.TRIP_PHOTOS }?.fraction,
            format = format,
            tint = MEDIA_BLUE,
            onSend = { scope.launch { sendStop(repo, trip.tripId, draft.reason ?: "other", draft, context, cur, screenFix, rejection, stopSent) } },
            onCancel = {
                // Unsent files are dropped with the draft; sent ones keep going in the background.
                if (!stopSent.value) draft.media.forEach { File(it.path).delete() }
                draft.reset()
                stopSent.value = false
                sheetOpen = false
            },
            onPhotoClick = {
                requestPhoto(PhotoRequest("stop", tripPanelString(context, R.string.stop_photo_hint)) { path ->
                    path?.let { draft.media.add(StopMediaDraft("photo", it, null)) }
                })
            },
            onVideoClick = {
                requestVideo(VideoRequest(limits.video_sec, limits.audio) { file, seconds ->
                    draft.media.add(StopMediaDraft("video", file.path, seconds))
                })
            },
        )
    }
}

/**
 * A stage without a known label is shown as its raw server string.
 */
private fun stageLabel(context: Context, stage: String?): String = when (stage) {
    null -> tripPanelString(context, R.string.trip_stage_none)
    "assigned" -> tripPanelString(context, R.string.trip_stage_assigned)
    "loading_reported" -> tripPanelString(context, R.string.trip_stage_loading_reported)
    "loading_confirmed" -> tripPanelString(context, R.string.trip_stage_loading_confirmed)
    "loading_rejected" -> tripPanelString(context, R.string.trip_stage_loading_rejected)
    "in_transit" -> tripPanelString(context, R.string.trip_stage_in_transit)
    "unloaded" -> tripPanelString(context, R.string.trip_stage_unloaded)
    "empty_run" -> tripPanelString(context, R.string.trip_stage_empty_run)
    else -> stage
}

internal fun tripPanelString(context: Context, id: Int, vararg args: Any?): String = context.getString(id, *args)

/** What the panel knows of the phone's position: the last fix, or none yet. */
internal data class ScreenFix(val fix: PointFix? = null)

/** The newest position the system's providers hold, or null (no grant, no provider). */
fun lastKnown(context: Context): Location? = runCatching {
    // A null manager throws here, and runCatching turns that or a SecurityException into a null
    // result.
    val manager = context.getSystemService(LocationManager::class.java)!!
    // Of the GPS and network fixes, the one with the newest time wins; with neither, the result is
    // null.
    listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .mapNotNull { manager.getLastKnownLocation(it) }
        .maxByOrNull { it.time }
}.getOrNull()

/** Where a step happened: the fix on screen, else the phone's last known one, else the truck's tracker. */
internal fun tripPanelActionPoint(cur: CurrentTripResponse, context: Context, screenFix: State<ScreenFix>): Pair<Double, Double>? =
    screenFix.value.fix?.let { it.lat to it.lon }
        ?: lastKnown(context)?.let { it.latitude to it.longitude }
        ?: cur.truck_position?.let { it.lat to it.lon }

/**
 * Each helper puts one string resource in a button's content; the RowScope receiver matches the
 * content lambda of Button and TextButton.
 */
@Composable
private fun RowScope.TakeCargoButtonText(context: Context) {
    Text(tripPanelString(context, R.string.trip_take_cargo))
}

@Composable
private fun RowScope.TripCancelButtonText(context: Context) {
    Text(tripPanelString(context, R.string.trip_cancel))
}

@Composable
private fun RowScope.TripYesText(context: Context) {
    Text(tripPanelString(context, R.string.trip_yes))
}

@Composable
private fun RowScope.TripNoText(context: Context) {
    Text(tripPanelString(context, R.string.trip_no))
}

@Composable
private fun RowScope.GpsOverrideConfirmText(context: Context) {
    Text(tripPanelString(context, R.string.trip_gps_override_confirm))
}

/**
 * Uses the same "no" string as TripNoText.
 */
@Composable
private fun RowScope.GpsOverrideCancelText(context: Context) {
    Text(tripPanelString(context, R.string.trip_no))
}

/**
 * Reports the loading photos with the current point and override flag, then clears the refusal,
 * syncs and starts the dispatcher watch.
 */
private suspend fun reportLoadingAndStartWatch(
    repo: TripRepository,
    list: List<Pair<String, String>>,
    override: Boolean,
    context: Context,
    cur: CurrentTripResponse,
    screenFix: State<ScreenFix>,
    rejection: MutableState<String?>,
) {
    val point = tripPanelActionPoint(cur, context, screenFix)
    // A false result ends here, leaving rejection, sync and watch as they were.
    if (!repo.reportLoading(list, point?.first, point?.second, override)) return
    // Reached only if the report was queued; a refusal or a throw keeps the old rejection and
    // skips sync and watch.
    rejection.value = null
    TripSyncWorker.syncNow(context)
    DispatcherWatch.startIfNeeded(context)
}

/**
 * Опитування репозиторію: зливає чергу, оновлює дані й кожні 20 с
 * показує останню відмову.
 */
private suspend fun pollTripRepository(repo: TripRepository, rejection: MutableState<String?>) {
    // One flush and refresh before the loop, so the first refusal read reflects a fresh refresh.
    repo.flush()
    repo.refresh()
    while (true) {
        // Read after each refresh, so a refusal cleared by a step comes back if the repository
        // still holds one.
        rejection.value = repo.lastRejection()
        delay(20_000L)
        repo.flush()
        repo.refresh()
    }
}

/**
 * Фіксує поточну точку, ставить у чергу стоп разом із вкладеними медіа і зберігає
 * мініатюри відправленого, після чого запускає синхронізацію.
 */
private suspend fun sendStop(
    repo: TripRepository,
    tripId: Int?,
    reason: String,
    draft: StopDraft,
    context: Context,
    cur: CurrentTripResponse,
    screenFix: State<ScreenFix>,
    rejection: MutableState<String?>,
    stopSent: MutableState<Boolean>,
) {
    // The point is taken when sending, with the same fallback order as the other steps.
    val point = tripPanelActionPoint(cur, context, screenFix)
    // Reason and comment are joined with a bar, e.g. "other" and " flat tyre " give "other|flat
    // tyre".
    val comment = "$reason|${draft.comment.trim()}"
    // Without a reference nothing was queued: stopSent stays false and the media stay unsent.
    val ref = repo.enqueueStop(tripId, point?.first, point?.second, comment) ?: return
    rejection.value = null
    stopSent.value = true
    // A copy, so media added while thumbnails build are not paired by index.
    val snapshot = draft.media.toList()
    // Мініатюри будуємо у фоновому потоці.
    val thumbs = withContext(Dispatchers.IO) { buildThumbs(snapshot, context) }
    // Each media file is queued under the stop's reference; thumbs[i] is then read by the same
    // index, in the snapshot's order.
    draft.sentMedia = snapshot.map { it to repo.enqueueStopMedia(ref, tripId, it.kind, it.path, it.durationSec) }
    draft.sentRef = ref
    // Прибираємо мініатюри попередньої відправки.
    val prev = draft.lastSent
    // Thumbnails of the previous send are removed before lastSent is replaced.
    deleteStopThumbs(prev)
    draft.lastSent = draft.sentMedia.mapIndexed { i, (d, mediaRef) ->
        SentStopMedia(d, thumbs[i], mediaRef)
    }
    // Sync starts after the stop and all its media are queued.
    TripSyncWorker.syncNow(context)
}
