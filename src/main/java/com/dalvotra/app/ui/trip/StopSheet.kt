/*
 * Draws the stop report sheet and its parts. EditPart lets the driver pick a reason, write a
 * comment and add photos or videos within the trip's limits. SendingPart shows the sent report,
 * with a delivery icon on each file. The outbox observed from TripRepository drives both those
 * icons and pendingCount, which matches outbox ids against the draft's sentRef and each lastSent
 * outboxId. buildThumbs writes small JPEGs into the cache for sent media, and deleteStopThumbs
 * removes them; Tile and MediaThumb are the shared pieces these parts are built from.
 */
package com.dalvotra.app.ui.trip

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Hotel
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StopMediaLimitsDto
import com.dalvotra.app.data.db.TripOutboxEntity
import com.dalvotra.app.domain.StopMediaOutcome
import com.dalvotra.app.domain.TripRepository
import com.dalvotra.app.domain.UploadProgress
import com.dalvotra.app.ui.UploadBar
import com.dalvotra.app.ui.fleetButtonShape
import com.dalvotra.app.ui.rememberOnline
import java.io.File
import java.io.FileOutputStream

/**
 * Outline of a warned tile and the icon of a file that failed to send.
 */
internal val WARN_RED = Color(0xFFD92D49)
/**
 * Tint of reason and media icons, and of the pending-file icon.
 */
internal val MEDIA_BLUE = Color(0xFF0A74E0)

/**
 * Passes the varargs on as the single array that format takes.
 */
internal fun stopSheetText(format: (Int, Array<out Any?>) -> String, id: Int, vararg args: Any?): String = format(id, args)

/**
 * Same as stopSheetText, used for EditPart's labels.
 */
internal fun editPartText(format: (Int, Array<out Any?>) -> String, id: Int, vararg args: Any?): String = format(id, args)

/** The stop report sheet: the draft while editing, the sending progress once sent. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun StopSheet(
    draft: StopDraft,
    limits: StopMediaLimitsDto,
    sent: Boolean,
    progress: Float?,
    format: (Int, Array<out Any?>) -> String,
    tint: Color,
    onSend: () -> Unit,
    onCancel: () -> Unit,
    onPhotoClick: () -> Unit,
    onVideoClick: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered per context, so the outbox flow is made once and not on every recomposition; the
    // list is empty until the flow first emits.
    val outbox by remember(context) { TripRepository(context).observeOutbox() }.collectAsState(emptyList())
    val online by rememberOnline(context)
    // skipPartiallyExpanded opens the sheet fully; dismissing it by swipe or outside tap calls
    // onCancel.
    ModalBottomSheet(onDismissRequest = onCancel, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        // Reason labels are resolved through format with no arguments; scroll, nudge and scope are
        // remembered here, so they keep their state across recompositions of the content.
        StopSheetContent(
            uploadFraction = progress,
            outbox = outbox,
            scroll = rememberScrollState(),
            sent = sent,
            limits = limits,
            tint = tint,
            nudge = remember { mutableStateOf(false) },
            draft = draft,
            reasons = STOP_REASONS.map { Triple(it.code, format(it.label, emptyArray()), it.icon) },
            stringResolver = StopSheetTextRef(format),
            onPhoto = onPhotoClick,
            onVideo = onVideoClick,
            onClose = onCancel,
            onSend = onSend,
            online = online,
            scope = rememberCoroutineScope(),
        )
    }
}

/** Reason tiles, the comment, and the photos and videos within the trip's limits. */
@Composable
internal fun EditPart(
    draft: StopDraft,
    reasons: List<Triple<String, String, ImageVector>>,
    limits: StopMediaLimitsDto,
    stringResolver: (Int, Array<Any>) -> String,
    tint: Color,
    onPhoto: () -> Unit,
    onVideo: () -> Unit,
    showReasonError: Boolean,
    showCommentError: Boolean,
) {
    // The resolver takes Array<Any>, so null arguments are dropped before it is called.
    val format: (Int, Array<out Any?>) -> String = { id, args -> stringResolver(id, args.filterNotNull().toTypedArray()) }
    // Two tiles per row: the five reasons give rows of 2, 2 and 1.
    reasons.chunked(2).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A tile is selected when draft.reason equals its code, and tapping it sets that code;
            // showReasonError outlines the unselected tiles in red.
            row.forEach { (code, label, icon) ->
                Tile(
                    TileSpec(icon, label, null, tint, draft.reason == code, tint, showReasonError) { draft.reason = code },
                    Modifier.weight(1f),
                )
            }
            // A lone tile in the last row keeps half the width instead of stretching across the
            // row.
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
    // The label asks for a comment as required when the reason is "other"; the error state comes
    // from the caller.
    OutlinedTextField(
        value = draft.comment,
        onValueChange = { draft.comment = it },
        label = {
            Text(editPartText(format, if (draft.reason == "other") R.string.stop_comment_required else R.string.trip_stop_comment))
        },
        isError = showCommentError,
        modifier = Modifier.fillMaxWidth(),
    )
    // With media turned off, the buttons and thumbnails are left out, but the reason tiles and
    // comment still show.
    if (!limits.enabled) return
    val photos = draft.media.count { it.kind == "photo" }
    val videos = draft.media.count { it.kind == "video" }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each button turns off once its kind reaches its limit; with limits.photos at 3 and three
        // photos in the draft, the photo button is disabled.
        OutlinedButton(onClick = onPhoto, enabled = photos < limits.photos, modifier = Modifier.weight(1f), shape = fleetButtonShape) {
            EditPartPhotoCountButton(photos, limits, format)(this)
        }
        OutlinedButton(onClick = onVideo, enabled = videos < limits.videos, modifier = Modifier.weight(1f), shape = fleetButtonShape) {
            EditPartVideoCountButton(videos, limits, format)(this)
        }
    }
    // The video whose thumbnail was tapped; non-null shows the dialog below.
    val videoAsked = remember { mutableStateOf<StopMediaDraft?>(null) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A photo is dropped with one tap; a video asks whether to record it again or delete it.
        draft.media.forEach { media ->
            MediaThumb(null, media, Modifier.clickable {
                // Deleting removes the file from disk and the entry from the draft together, so
                // the counts above free a slot.
                if (media.kind == "video") videoAsked.value = media
                else { File(media.path).delete(); draft.media.remove(media) }
            })
        }
    }
    videoAsked.value?.let { video ->
        val drop = { File(video.path).delete(); draft.media.remove(video); videoAsked.value = null }
        // "Again" drops the old clip before onVideo, so its slot is free for the new one; "delete"
        // only drops it, and cancel or dismissing keeps it.
        AlertDialog(
            onDismissRequest = { videoAsked.value = null },
            confirmButton = { TextButton(onClick = { drop(); onVideo() }) { EditPartVideoAgainText(format)(this) } },
            dismissButton = {
                Row {
                    TextButton(onClick = { drop() }) { EditPartVideoDeleteText(format)(this) }
                    TextButton(onClick = { videoAsked.value = null }) { EditPartCancelText(format)(this) }
                }
            },
        )
    }
}

/** The sent report: its reason and comment, and each file with whether it has reached the server. */
@Composable
internal fun SendingPart(
    draft: StopDraft,
    reasons: List<Triple<String, String, ImageVector>>,
    outbox: List<TripOutboxEntity>,
    online: Boolean,
    uploadFraction: Float?,
    resolver: (Int, Array<Any>) -> String,
) {
    val context = LocalContext.current
    // A reason row is shown only when the draft's code is one of the offered reasons.
    reasons.firstOrNull { it.first == draft.reason }?.let { (_, label, icon) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, tint = MEDIA_BLUE)
            Spacer(Modifier.width(8.dp))
            Text(label, fontSize = 18.sp)
        }
    }
    // A blank comment is not shown.
    if (draft.comment.isNotBlank()) Text(draft.comment, color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Recorded outcomes of outbox items; together with the queued ids they decide each file's icon
    // in stateOf.
    val outcomes by StopMediaOutcome.state(context).collectAsState()
    // Ids of the items still waiting in the outbox.
    val queued = outbox.map { it.id }.toSet()
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        draft.lastSent.forEach { sent ->
            Box {
                MediaThumb(sent.thumb, sent.media, Modifier)
                // Pending shows a clock, delivered a green check, and failed a red error mark.
                val (icon, color) = when (StopMediaOutcome.stateOf(sent.outboxId, queued, outcomes)) {
                    StopMediaOutcome.State.PENDING -> Icons.Filled.Schedule to MEDIA_BLUE
                    StopMediaOutcome.State.DELIVERED -> Icons.Filled.CheckCircle to Color(0xFF2E7D32)
                    StopMediaOutcome.State.FAILED -> Icons.Filled.ErrorOutline to WARN_RED
                }
                Icon(icon, null, Modifier.align(Alignment.BottomEnd).size(20.dp), tint = color)
            }
        }
    }
    // The bar shows while any part of this report is still queued; offline it is paused and shows
    // no fraction.
    if (pendingCount(draft, outbox) > 0) {
        UploadBar(resolver(R.string.stop_sending_files, emptyArray()), if (online) uploadFraction else null, paused = !online)
    }
}

/** The sent report's stop and files still waiting in the outbox. */
internal fun pendingCount(draft: StopDraft, outbox: List<TripOutboxEntity>): Int {
    val queued = outbox.map { it.id }.toSet()
    // Files still queued plus one for the stop itself; with two of three lastSent files queued and
    // sentRef queued, the count is 2 + 1 = 3.
    return draft.lastSent.count { it.outboxId in queued } + (if (draft.sentRef in queued) 1 else 0)
}

/** A small picture of each medium, kept beside it until the next report is sent. */
internal suspend fun buildThumbs(list: List<StopMediaDraft>, context: Context): List<String?> = list.mapIndexed { i, media ->
    runCatching {
        // A medium with no bitmap gets null, and any exception also maps to null, so the result
        // keeps the input's length and order.
        val bitmap = loadThumbBitmap(null, media) ?: return@runCatching null
        // The time plus the index keeps the names written by one call apart.
        val file = File(context.cacheDir, "stop_thumb_${System.currentTimeMillis()}_$i.jpg")
        // JPEG at quality 80; use closes the stream even when compress throws.
        FileOutputStream(file).use { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, it) }
        file.path
    }.getOrNull()
}

internal fun deleteStopThumbs(list: List<SentStopMedia>) {
    // Entries without a thumb are skipped.
    list.forEach { sent -> sent.thumb?.let { File(it).delete() } }
}

@Composable
private fun MediaThumb(preview: String?, media: StopMediaDraft, modifier: Modifier) {
    // Reloads when preview or media changes; while it is null the kind's icon is shown instead.
    val bitmap by produceState<android.graphics.Bitmap?>(null, preview, media) { value = loadThumbBitmap(preview, media) }
    Surface(modifier.size(64.dp), shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        bitmap?.let { Image(it.asImageBitmap(), null, contentScale = ContentScale.Crop) }
            ?: Icon(if (media.kind == "video") Icons.Filled.Videocam else Icons.Filled.PhotoCamera, null, Modifier.padding(18.dp), tint = MEDIA_BLUE)
    }
}

/** One selectable tile: icon, label and an optional line below, outlined red when warn is set. */
@Composable
private fun Tile(spec: TileSpec, modifier: Modifier) {
    // A selected tile uses selectedColor, or tint when that is null; an unselected one uses the
    // theme outline.
    val color = if (spec.selected) spec.selectedColor ?: spec.tint else MaterialTheme.colorScheme.outline
    // The red warning border shows only on unselected tiles; a selected tile gets a 2dp border and
    // a 12% fill of its colour.
    Surface(
        modifier = modifier.height(64.dp).clickable(onClick = spec.onClick),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(if (spec.selected) 2.dp else 1.dp, if (spec.warn && !spec.selected) WARN_RED else color),
        color = if (spec.selected) color.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surface,
    ) {
        Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(spec.icon, null, tint = spec.tint)
            Spacer(Modifier.width(8.dp))
            Column {
                Text(spec.label, fontSize = 15.sp)
                // The second line is drawn only when sub is set.
                spec.sub?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
    }
}

/**
 * One tile's display state and click handler. sub and selectedColor may be null.
 */
private class TileSpec(
    val icon: ImageVector,
    val label: String,
    val sub: String?,
    val tint: Color,
    val selected: Boolean,
    val selectedColor: Color?,
    val warn: Boolean = false,
    val onClick: () -> Unit,
)

/**
 * Pairs a reason code with a string-resource label and an icon.
 */
private class StopReason(val code: String, @StringRes val label: Int, val icon: ImageVector)

/** The reasons the sheet offers, "other" last: it needs a comment. */
private val STOP_REASONS = listOf(
    StopReason("rest", R.string.stop_reason_rest, Icons.Filled.Hotel),
    StopReason("fuel", R.string.stop_reason_fuel, Icons.Filled.LocalGasStation),
    StopReason("repair", R.string.stop_reason_repair, Icons.Filled.Build),
    StopReason("checkpoint", R.string.stop_reason_checkpoint, Icons.Filled.Policy),
    StopReason("other", R.string.stop_reason_other, Icons.Filled.MoreHoriz),
)
