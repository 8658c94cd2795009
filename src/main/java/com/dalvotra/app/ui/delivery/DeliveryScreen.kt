/*
 * Draws the delivery driver's route from DeliveryRepository's flows and turns each driver action
 * into a DeliveryBatch handed to DeliveryRepository.submit. DeliveryScreen collects the route, the
 * phone's own stop marks, the per-stop rejections and the finish state. StopActions opens under
 * the selected stop while its shown status is "assigned"; its deliver and fail forms compress
 * photos on the IO dispatcher before they submit. saveMark is the callback given to submit for a
 * stop, and each card's status prefers that local mark over the server's. The selected stop, form
 * mode, saving flag and signing flag live in DeliveryScreen and are passed down as MutableState,
 * so one saving flag gates the action buttons of every part that reads it.
 */
package com.dalvotra.app.ui.delivery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.dalvotra.app.R
import com.dalvotra.app.data.api.DeliveryRouteDto
import com.dalvotra.app.data.api.DeliveryProofRulesDto
import com.dalvotra.app.data.api.DeliveryReasonDto
import com.dalvotra.app.data.api.DeliveryStopDto
import com.dalvotra.app.domain.DeliveryBatch
import com.dalvotra.app.domain.DeliveryRepository
import com.dalvotra.app.domain.MediaCompress
import com.dalvotra.app.ui.fleetButtonShape
import com.dalvotra.app.ui.trip.PhotoRequest
import com.dalvotra.app.ui.trip.StopMediaDraft
import com.dalvotra.app.ui.trip.loadThumbBitmap
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Amber of what still waits on the driver; green of a done or doable delivery. */
internal val WAIT = Color(0xFFE08A00)
/**
 * GOOD serves both as a stop card's status colour and as the container colour of the Deliver
 * button.
 */
internal val GOOD = Color(0xFF2E7D32)

/**
 * args are spread into getString as format arguments for the resource.
 */
internal fun Context.localString(id: Int, vararg args: Any): String = getString(id, *args)

/**
 * Adapts localString to an array-taking function that callers can pass around.
 */
private fun t(context: Context): (Int, Array<Any>) -> String = { id, args -> context.localString(id, *args) }

/**
 * reason is read inside the lambda, so the text follows changes. Choosing "other" shows the
 * required-comment prompt.
 */
private fun FailReasonText(reason: MutableState<String>, t: (Int, Array<Any>) -> String): @Composable () -> Unit = { Text(t(if (reason.value == "other") R.string.stop_comment_required else R.string.trip_stop_comment, emptyArray())) }

/**
 * The string is resolved from context each time the label composes.
 */
private fun TripYesLabel(context: Context): @Composable RowScope.() -> Unit = { Text(context.localString(R.string.trip_yes)) }

/**
 * The string is resolved from context each time the label composes.
 */
private fun TripNoLabel(context: Context): @Composable RowScope.() -> Unit = { Text(context.localString(R.string.trip_no)) }

/**
 * Wraps the path in a File. MediaCompress.photo decides the compressed output.
 */
private fun compressPhoto(path: String): File = MediaCompress.photo(File(path))

/**
 * The stop after [afterId] (wrapping round to the first ones) that is still open: assigned on the
 * server and not yet marked on the phone; null when none is left.
 */
internal fun List<DeliveryStopDto>.nextOpen(local: Map<Int, DeliveryRepository.Local>, afterId: Int): Int? {
    // indexOfFirst gives -1 for an unknown afterId, so from is 0 and the search starts at the
    // first stop. For stop ids [5, 7, 9] and afterId 7, from is 2 and the search order is [9, 5,
    // 7].
    val from = indexOfFirst { it.id == afterId } + 1
    // The afterId stop itself is checked last and is picked only if it is still open. A stop
    // counts as open when the server still has it "assigned" and the local map has no mark for it.
    return (drop(from) + take(from)).firstOrNull { it.status == "assigned" && it.id !in local }?.id
}

/** A small picture of an attached proof; a tap removes it. */
@Composable
internal fun Thumb(path: String, onRemove: () -> Unit) {
    // produceState is keyed on path, so a new path restarts the load. The value stays null until
    // loadThumbBitmap returns.
    val bitmap by produceState<Bitmap?>(null, path) { value = loadThumbBitmap(null, StopMediaDraft("photo", path, null)) }
    Surface(
        Modifier.size(64.dp).clickable(onClick = onRemove),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        // A null bitmap, whether still loading or never loaded, shows the camera icon instead.
        bitmap?.let { Image(it.asImageBitmap(), null, contentScale = ContentScale.Crop) }
            ?: Icon(Icons.Filled.PhotoCamera, null, Modifier.padding(18.dp))
    }
}

/**
 * The recipient signs with a finger; Save writes the strokes as a PNG in the app's media folder and
 * hands back its path, Cancel hands back null.
 */
@Composable
private fun SignaturePad(context: Context, onDone: (String?) -> Unit) {
    // Each stroke is an immutable list of points in the pad's pixel coordinates. Because the list
    // is state, every added point redraws the canvas and re-evaluates whether Save is enabled.
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    // padSize stays IntSize.Zero until onSizeChanged reports the laid-out canvas. saveSignature
    // sizes its bitmap from this value.
    val padSize = remember { mutableStateOf(IntSize.Zero) }
    // Dismissing the dialog by back or an outside tap reports null, the same as Cancel.
    Dialog(onDismissRequest = { onDone(null) }) {
        Surface(shape = RoundedCornerShape(16.dp)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val hint = context.localString(R.string.dlv_sign_here)
                Text(hint)
                Canvas(
                    Modifier.fillMaxWidth().height(220.dp).background(Color.White)
                        .border(1.dp, MaterialTheme.colorScheme.outline)
                        .onSizeChanged { padSize.value = it }
                        .semantics { contentDescription = hint }
                        .pointerInput(Unit) {
                            // A drag start opens a new stroke holding its first point. Each move
                            // then replaces the last stroke with a copy that has the new position
                            // appended; replacing the element, not mutating it, is what the state
                            // list observes.
                            detectDragGestures(onDragStart = { strokes.add(listOf(it)) }) { change, _ ->
                                strokes[strokes.lastIndex] = strokes.last() + change.position
                            }
                        },
                ) {
                    // PointMode.Polygon joins consecutive points into segments. The 3 dp width
                    // matches the 3 × density pixels saveSignature paints with.
                    strokes.forEach { drawPoints(it, PointMode.Polygon, Color.Black, 3.dp.toPx(), StrokeCap.Round) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Clearing empties strokes, which also disables Save.
                    TextButton(onClick = { strokes.clear() }) { Text(context.localString(R.string.dlv_sign_clear)) }
                    TextButton(onClick = { onDone(null) }) { Text(context.localString(R.string.trip_cancel)) }
                    // Save is enabled only once at least one stroke exists. saveSignature runs
                    // synchronously in the click handler, and its path, or null on failure, goes
                    // to onDone.
                    Button(
                        onClick = { onDone(saveSignature(context, strokes, padSize.value)) },
                        enabled = strokes.isNotEmpty(),
                        shape = fleetButtonShape,
                    ) { Text(context.localString(R.string.dlv_sign_save)) }
                }
            }
        }
    }
}

/** The strokes drawn black on white into a PNG of the pad's size; null when it can't be written. */
private fun saveSignature(context: Context, strokes: List<List<Offset>>, size: IntSize): String? = runCatching {
    // Each side is coerced to at least 1 because createBitmap rejects a zero size. With an
    // unmeasured IntSize.Zero pad, the result is a 1×1 white image.
    val bitmap = Bitmap.createBitmap(size.width.coerceAtLeast(1), size.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = android.graphics.Canvas(bitmap)
    canvas.drawColor(android.graphics.Color.WHITE)
    val paint = Paint().apply {
        color = android.graphics.Color.BLACK
        // 3 × density pixels equals the 3 dp stroke drawn on screen. The offsets are already pad
        // pixels, the same scale as the bitmap, so no scaling is needed.
        strokeWidth = 3 * context.resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
        isAntiAlias = true
    }
    // zipWithNext draws one segment per consecutive pair of points, so a stroke with a single
    // point adds nothing to the image.
    strokes.forEach { line -> line.zipWithNext { a, b -> canvas.drawLine(a.x, a.y, b.x, b.y, paint) } }
    // The trip_media folder under filesDir is created if it is missing. The file name carries the
    // current milliseconds, as in signature_<millis>.png.
    val file = File(File(context.filesDir, "trip_media").apply { mkdirs() }, "signature_${System.currentTimeMillis()}.png")
    // use closes the stream even when compress throws. PNG is lossless, so the quality value of
    // 100 has no effect.
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    // Any exception in the block, from the bitmap, the folder or the write, makes getOrNull return
    // null, and SignaturePad then treats the result like Cancel.
    file.path
}.getOrNull()

/**
 * The delivery driver's route: its stops with their outcome, start and finish of the route, and for
 * the selected stop the arrival mark, the deliver form with its proofs and the fail form. Every
 * action is queued through [DeliveryRepository.submit]; the screen shows the phone's marks at once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeliveryScreen(context: Context, requestPhoto: (PhotoRequest) -> Unit, onBack: () -> Unit) {
    // The repository's flows change and the saves complete on its IO threads; the screen's state
    // follows them on the main thread.
    val env by DeliveryRepository.observe(context).collectAsState(Dispatchers.Main)
    // local is kept as a State rather than delegated, so StopActions and click lambdas can read
    // local.value at the moment they run.
    val local = DeliveryRepository.observeLocal(context).collectAsState(Dispatchers.Main)
    // rejected maps a stop id to the message shown in amber under that stop's card.
    val rejected by DeliveryRepository.observeRejected(context).collectAsState(Dispatchers.Main)
    // finish supplies two things: error, shown under the title, and pending, which replaces the
    // Finish button with a waiting text.
    val finish by DeliveryRepository.observeFinish(context).collectAsState(Dispatchers.Main)
    // The scope survives recompositions and is cancelled when the screen leaves composition. Saves
    // launched in it therefore outlast the stop part that started them.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Remembered per context, so the same lambda instance is handed down across recompositions.
    val t = remember(context) { t(context) }
    // selected holds the id of the tapped stop, or null before any tap.
    val selected = remember { mutableStateOf<Int?>(null) }
    // mode is null, "deliver" or "fail"; StopActions shows the matching form and nothing for null.
    val mode = remember { mutableStateOf<String?>(null) }
    // saving is one lock for all parts of the screen. Each action sets it before submitting, and
    // the Start, Arrived, Finish and fail-confirm buttons read it.
    val saving = remember { mutableStateOf(false) }
    val signing = remember { mutableStateOf(false) }
    val confirmFinish = remember { mutableStateOf(false) }
    // Runs once when the screen enters composition. The refresh is launched in the screen's scope.
    LaunchedEffect(Unit) { scope.launch { DeliveryRepository.refresh(context) } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(t(R.string.dlv_title, emptyArray())) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                ),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding)
                .verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val route = env?.route
            // With no route, whether because env is null or it carries none, only the message is
            // drawn. return@Column skips the rest of the column.
            if (route == null) {
                Text(t(R.string.dlv_no_route, emptyArray()), fontSize = 17.sp)
                return@Column
            }
            // Null parts are dropped before joining, so a route with only a date shows just the
            // date; with neither, the text is empty.
            Text(listOfNotNull(route.route_date, route.plate).joinToString(" · "), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            finish.error?.let { Text(t(R.string.trip_rejection, arrayOf(it)), color = WAIT) }
            val buttonModifier = Modifier.fillMaxWidth().height(52.dp)
            // Start is offered only while the server reports the route as "sent". The start batch
            // is submitted with markStarted as its callback, and the saving flag is released in
            // the screen's scope.
            if (route.status == "sent") {
                Button(
                    onClick = {
                        saving.value = true
                        val saved = DeliveryRepository.submit(context, listOf(DeliveryBatch.start(route.id))) {
                            DeliveryRepository.markStarted(context)
                        }
                        scope.launch { saving.awaitSaveAndUnlock(saved) }
                    },
                    enabled = !saving.value,
                    modifier = buttonModifier,
                    shape = fleetButtonShape,
                ) { Text(t(R.string.dlv_start_route, emptyArray())) }
            }
            // Every stop gets a card; the actions appear under the card only for the selected open
            // stop.
            route.stops.forEach { stop ->
                val mark = local.value[stop.id]
                // A local mark overrides the server status, so a stop marked on the phone shows
                // its outcome before the server's route reflects it.
                val status = mark?.status ?: stop.status
                Card(
                    modifier = Modifier.fillMaxWidth().clickable {
                        selected.value = stop.id
                        mode.value = null
                    },
                    colors = CardDefaults.cardColors(
                        containerColor = if (selected.value == stop.id) MaterialTheme.colorScheme.secondaryContainer
                        else MaterialTheme.colorScheme.surfaceVariant,
                    ),
                ) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // A null seq leaves the line starting with ". " before the client name.
                        Text("${stop.seq ?: ""}. ${stop.client_name}", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                        Text(listOfNotNull(stop.address, stop.city).joinToString(", "))
                        // For a delivered stop, the count is the local mark's piecesDelivered,
                        // else the server's pieces_delivered, else the planned pieces. Other
                        // statuses show the planned pieces. For example, planned 10 with a mark of
                        // 8 shows 8.
                        Text(
                            t(R.string.dlv_stop_state, arrayOf(statusLabel(t, status),
                                if (status == "delivered") mark?.piecesDelivered ?: stop.pieces_delivered ?: stop.pieces else stop.pieces)),
                            color = if (status == "assigned") WAIT else GOOD,
                        )
                        rejected[stop.id]?.let { Text(t(R.string.trip_rejection, arrayOf(it)), color = WAIT) }
                    }
                }
                // Once a mark makes the shown status "delivered" or "failed", the actions
                // disappear even though the stop stays selected.
                if (selected.value == stop.id && status == "assigned") {
                    StopActions(context, env?.proof, env?.fail_reasons.orEmpty(), route, stop, t, mode, saving, signing, selected, local, requestPhoto, scope)
                }
            }
            // While a finish is pending, the text replaces the button. Otherwise the button
            // appears only for an "in_progress" route.
            if (finish.pending) {
                Text(t(R.string.dlv_finishing, emptyArray()), color = WAIT)
            } else if (route.status == "in_progress") {
                // Finish is enabled only when no stop is both "assigned" on the server and
                // unmarked locally. This is the same open test as nextOpen's, so Finish unlocks
                // when nextOpen would find nothing.
                Button(
                    onClick = { confirmFinish.value = true },
                    enabled = !saving.value && route.stops.none { it.status == "assigned" && it.id !in local.value },
                    modifier = buttonModifier,
                    shape = fleetButtonShape,
                ) { Text(t(R.string.dlv_finish_route, emptyArray())) }
            }
            if (confirmFinish.value) {
                // Confirming closes the dialog, sets saving and submits the finish batches with
                // finishing as the callback. awaitSaveAndGoBack is handed the saved result, onBack
                // and the saving flag.
                AlertDialog(
                    onDismissRequest = { confirmFinish.value = false },
                    text = { Text(t(R.string.dlv_finish_confirm, emptyArray())) },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                confirmFinish.value = false
                                saving.value = true
                                val saved = DeliveryRepository.submit(context, DeliveryBatch.finish(route.id)) {
                                    DeliveryRepository.finishing(context)
                                }
                                scope.launch { awaitSaveAndGoBack(saved, onBack, saving) }
                            },
                            content = TripYesLabel(context),
                        )
                    },
                    dismissButton = { TextButton(onClick = { confirmFinish.value = false }, content = TripNoLabel(context)) },
                )
            }
        }
    }
}

/**
 * Any status other than "delivered" or "failed" gets the assigned label.
 */
private fun statusLabel(t: (Int, Array<Any>) -> String, status: String): String = t(
    when (status) {
        "delivered" -> R.string.dlv_status_delivered
        "failed" -> R.string.dlv_status_failed
        else -> R.string.dlv_status_assigned
    },
    emptyArray(),
)

/**
 * The selected open stop: the arrival mark and the choice between the deliver and the fail form.
 * Saves run in the screen's [scope], as the stop leaves this part once its mark is saved.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun StopActions(
    context: Context,
    rules: DeliveryProofRulesDto?,
    reasons: List<DeliveryReasonDto>,
    route: DeliveryRouteDto,
    stop: DeliveryStopDto,
    t: (Int, Array<Any>) -> String,
    mode: MutableState<String?>,
    saving: MutableState<Boolean>,
    signing: MutableState<Boolean>,
    selected: MutableState<Int?>,
    local: State<Map<Int, DeliveryRepository.Local>>,
    requestPhoto: (PhotoRequest) -> Unit,
    scope: CoroutineScope,
) {
    // Three equal-weight buttons share the row; only Arrived sends anything to the repository.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Arrived submits a point batch for this stop without changing the selection or the open
        // form.
        OutlinedButton(
            onClick = {
                saving.value = true
                scope.launch { saving.awaitSaveAndUnlock(DeliveryRepository.submit(context, DeliveryBatch.point(route.id, stop.id))) }
            },
            enabled = !saving.value,
            modifier = Modifier.weight(1f),
            shape = fleetButtonShape,
        ) { Text(t(R.string.dlv_arrived, emptyArray())) }
        // Deliver and Fail only switch the form below, and they stay enabled while a save runs.
        Button(
            onClick = { mode.value = "deliver" },
            modifier = Modifier.weight(1f),
            shape = fleetButtonShape,
            colors = ButtonDefaults.buttonColors(containerColor = GOOD),
        ) { Text(t(R.string.dlv_deliver, emptyArray())) }
        OutlinedButton(
            onClick = { mode.value = "fail" },
            modifier = Modifier.weight(1f),
            shape = fleetButtonShape,
        ) { Text(t(R.string.dlv_fail, emptyArray())) }
    }
    when (mode.value) {
        "deliver" -> Card(Modifier.fillMaxWidth()) {
            // Every form field is remembered per stop.id, so selecting another stop starts a fresh
            // form. The piece count defaults to the planned pieces.
            val recipient = remember(stop.id) { mutableStateOf("") }
            val note = remember(stop.id) { mutableStateOf("") }
            val pieces = remember(stop.id) { mutableStateOf(stop.pieces) }
            val photos = remember(stop.id) { mutableStateListOf<String>() }
            val signature = remember(stop.id) { mutableStateOf<String?>(null) }
            // Without rules, a photo is required and at least one is needed. For example,
            // min_photos 2 with one photo taken still needs a photo, while photo_required false
            // never does.
            val needPhoto = (rules?.photo_required ?: true) && photos.size < (rules?.min_photos ?: 1)
            // A signature is needed only when the rules say "required"; null rules need none.
            val needSig = rules?.signature == "required" && signature.value == null
            // The local mark is built from the form values before compression. It records the
            // count, the number of shots and whether a signature exists.
            val onDeliver: (Int, String, String, List<String>, String?) -> Unit = { count, name, text, shots, sig ->
                saving.value = true
                val mark = DeliveryRepository.Local("delivered", count, null, shots.size, sig != null)
                scope.launch {
                    // Photos are compressed off the main thread, and the compressed paths keep the
                    // order of the shots.
                    val files = withContext(Dispatchers.IO) { shots.map { compressPhoto(it).path } }
                    // route.status travels in the batch, and saveMark also marks the route started
                    // when it was still "sent".
                    val saved = DeliveryRepository.submit(
                        context,
                        DeliveryBatch.deliver(route.id, route.status, stop.id, count, name, text, files, sig),
                    ) { saveMark(context, route, stop, mark) }
                    awaitSaveAndSelectNext(saved, route, stop, mark, saving, mode, local, selected)
                }
            }
            // DeliverFormContent returns composable content that is invoked here in the Card's
            // column scope.
            DeliverFormContent(
                stop, recipient, note, rules, needPhoto, needSig, onDeliver, pieces, photos, signature, t,
                requestPhoto, scope, signing,
            )(this)
            // The pad is drawn while signing is true. Its callback always clears the flag, so Save
            // and Cancel both close it.
            if (signing.value) {
                SignaturePad(context) { path ->
                    signing.value = false
                    // A new signature deletes the previous signature file before replacing its
                    // path, so the form keeps one file. Cancel keeps the old signature.
                    if (path != null) {
                        signature.value?.let { File(it).delete() }
                        signature.value = path
                    }
                }
            }
        }
        "fail" -> Card(Modifier.fillMaxWidth()) {
            // The fail form's reason, comment and photo are also reset when a different stop is
            // selected.
            val reason = remember(stop.id) { mutableStateOf("") }
            val comment = remember(stop.id) { mutableStateOf("") }
            val photo = remember(stop.id) { mutableStateOf<String?>(null) }
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(t(R.string.dlv_fail_reason, emptyArray()), fontWeight = FontWeight.SemiBold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip per server reason; a tap stores its code, so only one reason is
                    // selected at a time.
                    reasons.forEach { r ->
                        FilterChip(
                            selected = reason.value == r.code,
                            onClick = { reason.value = r.code },
                            label = { Text(r.label) },
                        )
                    }
                }
                OutlinedTextField(
                    comment.value,
                    { comment.value = it.take(300) },
                    label = FailReasonText(reason, t),
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A null result means no picture was taken, and the current photo stays. The
                    // button is disabled once a photo exists, so the fail form holds at most one.
                    OutlinedButton(
                        onClick = {
                            requestPhoto(PhotoRequest("delivery", t(R.string.dlv_fail_photo_hint, emptyArray())) { src ->
                                if (src != null) photo.value = src
                            })
                        },
                        enabled = photo.value == null,
                        shape = fleetButtonShape,
                    ) { Text(t(R.string.trip_add_photo, emptyArray())) }
                    // Tapping the thumbnail deletes the file and clears the path, which re-enables
                    // the photo button.
                    photo.value?.let { path -> Thumb(path, onRemove = { File(path).delete(); photo.value = null }) }
                }
                // The mark records the reason and a photo count of 0 or 1. Confirm needs a reason,
                // and "other" also needs a non-blank comment; for example, "other" with a comment
                // of only spaces stays disabled.
                Button(
                    onClick = {
                        saving.value = true
                        val mark = DeliveryRepository.Local("failed", failReason = reason.value, photos = if (photo.value != null) 1 else 0)
                        val shot = photo.value
                        scope.launch {
                            // The single photo, if any, is compressed off the main thread;
                            // otherwise file is null.
                            val file = withContext(Dispatchers.IO) { shot?.let { compressPhoto(it).path } }
                            // The comment is trimmed before it goes into the fail batch.
                            val saved = DeliveryRepository.submit(
                                context,
                                DeliveryBatch.fail(route.id, route.status, stop.id, reason.value, comment.value.trim(), file),
                            ) { saveMark(context, route, stop, mark) }
                            awaitSaveAndSelectNext(saved, route, stop, mark, saving, mode, local, selected)
                        }
                    },
                    enabled = !saving.value && reason.value.isNotEmpty() && (reason.value != "other" || comment.value.isNotBlank()),
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    shape = fleetButtonShape,
                ) { Text(t(R.string.dlv_fail_confirm, emptyArray())) }
            }
        }
    }
}

/** Once the batch is on the phone: the stop's outcome, and the route started when the batch starts it. */
private fun saveMark(context: Context, route: DeliveryRouteDto, stop: DeliveryStopDto, mark: DeliveryRepository.Local) {
    // Stores the stop's outcome under its id, which the screen's local map then prefers over the
    // server status.
    DeliveryRepository.mark(context, stop.id, mark)
    // A deliver or fail batch sent while the route is still "sent" also marks it started.
    if (route.status == "sent") DeliveryRepository.markStarted(context)
}
