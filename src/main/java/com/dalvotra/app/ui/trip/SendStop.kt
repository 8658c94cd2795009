package com.dalvotra.app.ui.trip

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dalvotra.app.data.api.CurrentTripResponse
import com.dalvotra.app.domain.TripRepository
import com.dalvotra.app.service.TripSyncWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Фіксує поточну точку, ставить у чергу стоп разом із вкладеними медіа і зберігає
 * мініатюри відправленого, після чого запускає синхронізацію.
 */
private suspend fun sendStop(
    repo: TripRepository,
    tripId: Int?,
    client: String,
    draft: StopDraft,
    context: Context,
    cur: CurrentTripResponse,
    screenFix: State<ScreenFix>,
    rejection: MutableState<String?>,
    stopSent: MutableState<Boolean>,
) {
    // Without a point, the stop is queued with null coordinates.
    val point = tripActionPoint(cur, context, screenFix)
    val comment = "$client|${draft.comment.trim()}"
    // A null reference ends the call early: no state flags change, no media is queued, and no sync
    // is started.
    val ref = repo.enqueueStop(tripId, point?.first, point?.second, comment) ?: return
    rejection.value = null
    stopSent.value = true
    // A fixed copy keeps the thumbnails and the queued media in the same order, even if the
    // draft's list changes during the suspension.
    val snapshot = draft.media.toList()
    // Мініатюри будуємо у фоновому потоці.
    val thumbs = withContext(Dispatchers.IO) { buildThumbs(snapshot, context) }
    draft.sentMedia = snapshot.map { it to repo.enqueueStopMedia(ref, tripId, it.kind, it.path, it.durationSec) }
    draft.sentRef = ref
    // Прибираємо мініатюри попередньої відправки.
    val prev = draft.lastSent
    // The old thumbnails are deleted only after the new ones are built.
    deleteStopThumbs(prev)
    // thumbs[i] belongs to sentMedia[i] because both come from the same snapshot.
    draft.lastSent = draft.sentMedia.mapIndexed { i, (d, mediaRef) ->
        SentStopMedia(d, thumbs[i], mediaRef)
    }
    TripSyncWorker.syncNow(context)
}
