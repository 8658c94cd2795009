/*
 * One chat thread on a ChatStore, shared by the staff rooms, the staff's driver chats and the driver's
 * own chat with the dispatcher. The newest page loads first and older pages on demand; new messages
 * are fetched while the room is shown and whenever a staged send is delivered, and each fetch moves
 * the read mark. Text goes straight to the backend; photos and voice go through the store's outbox,
 * whose rows stay below the thread until they are delivered, or show a failed badge to retry or drop.
 */
package com.dalvotra.app.ui.staff

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffChatMessageDto
import com.dalvotra.app.data.api.StaffChatSendRequest
import com.dalvotra.app.data.api.StaffClient
import com.dalvotra.app.domain.StaffText
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Messages per page, older or newer.
private const val PAGE = 50

// How often the shown room asks for new messages.
private const val NEW_POLL_MS = 5_000L

// How far up from the talk button a release cancels the recording.
private const val CANCEL_ZONE_DP = 80

/**
 * Renders one thread by id and owns its lifecycle. State is keyed on id, so switching rooms starts
 * fresh, while a thread kept in store.threads shows at once. media turns on the camera and the
 * hold-to-talk button, and voiceSec caps a recording's length. requestPhoto receives a callback
 * that takes the shot file, and onUnread receives the count the backend returns after each read
 * mark. topBar defaults to a close button with the title.
 */
@Composable
fun ChatRoom(
    context: Context,
    store: ChatStore,
    id: Int,
    title: String,
    me: String?,
    media: Boolean,
    voiceSec: Int,
    requestPhoto: ((File) -> Unit) -> Unit,
    onClose: () -> Unit,
    onUnread: (Int) -> Unit,
    senderName: (StaffChatMessageDto) -> String?,
    topBar: @Composable () -> Unit = { ChatTitleBar(title, onClose) },
) {
    store.attach(context)
    val backend = store.backend
    val scope = rememberCoroutineScope()
    // A thread kept from an earlier visit shows at once and is brought up to date by the fetches.
    val kept = remember(id) { store.threads[id] }
    // With no kept thread, loading starts true and the first effect below reads the newest page; a
    // kept thread skips that read and is only topped up by polling and delivery.
    val list = remember(id) { mutableStateOf(kept?.list ?: emptyList()) }
    val more = remember(id) { mutableStateOf(kept?.more) }
    val cursor = remember(id) { mutableStateOf(kept?.cursor) }
    val error = remember(id) { mutableStateOf<String?>(null) }
    val loading = remember(id) { mutableStateOf(kept == null) }
    val closed = remember(id) { mutableStateOf<Boolean?>(null) }
    // Serialises every fetch of new messages, whether from polling, delivery or a successful send,
    // so two of them cannot run with the same cursor at once.
    val fetchLock = remember(id) { Mutex() }
    val viewPhoto = remember { mutableStateOf<StaffChatMessageDto?>(null) }
    val preview = remember { mutableStateOf<File?>(null) }
    val failedTap = remember { mutableStateOf<String?>(null) }
    // Media urls are resolved on demand through backend.mediaUrl; the lambda is rebuilt only when
    // the backend changes.
    val fresh = remember<suspend (Long) -> String?>(backend) { { backend.mediaUrl(context, it) } }
    val onClosed = { closed.value = true }
    // Only outbox rows for this room are shown; they come after the fetched messages in the list.
    val outs = store.outbox.collectAsState().value.filter { it.roomId == id }
    // The typed text survives leaving the room because every edit is also written to store.drafts.
    var text by remember(id) { mutableStateOf(store.drafts[id].orEmpty()) }
    var sending by remember(id) { mutableStateOf(false) }
    val listState = rememberLazyListState()

    DisposableEffect(id) {
        onDispose {
            val shown = list.value
            // Only a non-empty thread is kept, with its last id as the cursor; an empty one is not
            // stored, so the next visit loads from scratch.
            if (shown.isNotEmpty()) store.threads[id] = ChatStore.Thread(shown, shown.last().id, more.value == true)
        }
    }
    // Keyed on loading as well as id. Setting loading false restarts this effect, which then skips
    // the read and only polls; a reset that sets loading true runs the first-page read again.
    LaunchedEffect(id, loading.value) {
        if (loading.value) {
            // No cursor asks for the newest PAGE messages; the cursor then becomes the last id of
            // that page.
            when (val r = backend.messages(context, id, null, null, PAGE)) {
                is ChatCall.Ok -> {
                    list.value = r.value.messages
                    more.value = r.value.more
                    cursor.value = r.value.messages.lastOrNull()?.id
                    chatRoomRead(backend, context, id, cursor.value, onUnread)
                }
                is ChatCall.Failed -> chatRoomFailed(onClosed, error, r)
            }
            // Set even after a failure, so the loading text goes away and the error or closed
            // state shows instead.
            loading.value = false
        }
        // Polls every NEW_POLL_MS until the room leaves the composition or the effect restarts.
        while (true) {
            delay(NEW_POLL_MS)
            chatRoomFetchNew(fetchLock, backend, context, id, onClosed, cursor, onUnread, list)
        }
    }
    LaunchedEffect(id) {
        // Each delivery the store reports is handed to ChatRoomFlowCollector along with the same
        // lock and cursor the polling uses.
        store.delivered.collect(ChatRoomFlowCollector(id, fetchLock, backend, context, onClosed, cursor, onUnread, list))
    }
    // The newest row comes into view whenever a message or a staged send is added.
    val rows = list.value.size + outs.size + (if (more.value == true) 1 else 0)
    // rows counts the load-older button, the messages and the outbox rows in LazyColumn order, so
    // rows - 1 is the last row. With more true, 50 messages and 2 staged sends, rows is 53 and the
    // list scrolls to index 52.
    LaunchedEffect(rows) { if (rows > 0) listState.scrollToItem(rows - 1) }

    fun sendText() {
        val body = text.trim()
        // Blank text or a send already in flight does nothing; the send button is disabled in both
        // cases too.
        if (body.isEmpty() || sending) return
        // A resend of the same text keeps its client id, so the server takes it only once.
        val clientId = StaffText.draftId(store.textIds[id], body) ?: "and-${UUID.randomUUID().toString().replace("-", "")}"
        // The id is stored before sending and removed only on success, so a failed send of the
        // same text reuses it on the next try.
        store.textIds[id] = body to clientId
        sending = true
        scope.launch {
            when (val r = backend.send(context, id, StaffChatSendRequest(body, clientId))) {
                is ChatCall.Ok -> {
                    // Success clears the field and the draft, then fetches at once instead of
                    // waiting for the next poll, so the sent message appears.
                    text = ""
                    store.drafts.remove(id)
                    store.textIds.remove(id)
                    error.value = null
                    chatRoomFetchNew(fetchLock, backend, context, id, onClosed, cursor, onUnread, list)
                }
                is ChatCall.Failed -> chatRoomFailed(onClosed, error, r)
            }
            // Reset after either outcome, so a failed send can be tried again.
            sending = false
        }
    }

    Column(Modifier.fillMaxSize()) {
        topBar()
        // The error line stays until a successful send or a reset clears it; chatRoomFetchNew
        // never sets it.
        error.value?.let {
            // A tap on the error loads the thread again from the start.
            Text(
                text = it,
                modifier = Modifier.fillMaxWidth()
                    .clickable(onClick = StaffChatStateReset(store, id, list, more, error, cursor, loading, closed))
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.error,
                fontSize = 14.sp,
            )
        }
        // The loading text shows only while nothing is listed yet.
        if (loading.value && list.value.isEmpty()) {
            Text(
                text = stringResource(R.string.staff_loading),
                modifier = Modifier.padding(14.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        val items = list.value
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The load-older button is the first item and exists only while the server reports
            // more.
            if (more.value == true) {
                item { with(ChatRoomLoadOlderButton(list, scope, backend, context, id, more, onClosed, error)) { Content() } }
            }
            // Messages are keyed by id and outbox rows by clientId, so rows keep their state as
            // the lists change.
            itemsIndexed(items, key = { _, m -> m.id }) { index, _ ->
                ChatMessageItem(index, items, me, senderName, list, fresh, viewPhoto)
            }
            itemsIndexed(outs, key = { _, o -> o.clientId }) { index, _ -> MessageItem(index, outs, me, failedTap) }
        }
        // closed is set through onClosed when a call reports the chat closed, and cleared again by
        // resetChatState.
        if (closed.value == true) {
            Text(
                text = stringResource(R.string.staff_driver_chat_closed),
                modifier = Modifier.fillMaxWidth().padding(14.dp),
                color = MaterialTheme.colorScheme.error,
            )
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (media) {
                    // requestPhoto is handed a ShotCallback built on scope and preview; nothing is
                    // sent until the dialog below is confirmed.
                    IconButton(onClick = { requestPhoto(ShotCallback(scope, preview)) }) {
                        Icon(Icons.Filled.PhotoCamera, contentDescription = stringResource(R.string.staff_chat_photo))
                    }
                }
                OutlinedTextField(
                    value = text,
                    onValueChange = {
                        text = it
                        store.drafts[id] = it
                    },
                    placeholder = { Text(stringResource(R.string.staff_chat_hint)) },
                    modifier = Modifier.weight(1f),
                    maxLines = 4,
                )
                // Send shows whenever there is text or media is off; with media on and an empty
                // field, the hold-to-talk button takes its place.
                if (text.isNotBlank() || !media) {
                    IconButton(onClick = { sendText() }, enabled = !sending && text.isNotBlank()) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.staff_chat_send))
                    }
                } else {
                    TalkButton(context, store, id, voiceSec)
                }
            }
        }
    }

    // Both an outside tap and Cancel go through discard; Send hands the file to the outbox as
    // image/jpeg with no duration.
    preview.value?.let { file ->
        // A shot is sent only once confirmed; a rejected one is deleted.
        val discard = {
            preview.value = null
            scope.launch { discardFile(file) }
            Unit
        }
        AlertDialog(
            onDismissRequest = discard,
            text = { LocalPhoto(file.path, true) },
            confirmButton = {
                TextButton(onClick = {
                    preview.value = null
                    store.enqueue(context, id, "photo", file, "image/jpeg", null)
                }) { Text(stringResource(R.string.staff_chat_send)) }
            },
            dismissButton = { TextButton(onClick = discard) { Text(stringResource(R.string.staff_cancel)) } },
        )
    }
    // The dialog shows only while the tapped row is still in the outbox and FAILED. If that row is
    // delivered or dropped meanwhile, the dialog vanishes without any tap.
    outs.find { it.clientId == failedTap.value && it.state == ChatStore.OutState.FAILED }?.let { o ->
        AlertDialog(
            onDismissRequest = { failedTap.value = null },
            title = { Text(stringResource(R.string.staff_chat_failed)) },
            text = o.error?.let { { Text(it) } },
            confirmButton = {
                TextButton(onClick = {
                    failedTap.value = null
                    store.retry(context, o.clientId)
                }) { Text(stringResource(R.string.staff_chat_retry)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    failedTap.value = null
                    store.drop(context, o.clientId)
                }) { Text(stringResource(R.string.staff_chat_drop)) }
            },
        )
    }
    viewPhoto.value?.let { m ->
        Dialog(onDismissRequest = { viewPhoto.value = null }) {
            // A tap anywhere on the enlarged photo closes it, as does a dismiss request.
            Box(Modifier.fillMaxWidth().clickable { viewPhoto.value = null }) {
                RemotePhoto(m, fresh, Modifier.fillMaxWidth())
            }
        }
    }
}

/** The room's own bar: a close button and the title. */
@Composable
private fun ChatTitleBar(title: String, onClose: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onClose) {
            Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close))
        }
        // The title stays on one line and is cut with an ellipsis.
        Text(text = title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Hold to talk: pressing starts the recorder, releasing sends the recording, and releasing after a
 * slide up into the cancel zone drops it (StaffText.talkEnd).
 */
@Composable
private fun TalkButton(context: Context, store: ChatStore, id: Int, voiceSec: Int) {
    // One recorder per button, built on the application context and released by RecorderDisposer
    // when the button leaves.
    val recorder = remember { VoiceRecorder(context.applicationContext) }
    DisposableEffect(recorder) { RecorderDisposer(recorder) }
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    var recording by remember { mutableStateOf(false) }
    var cancelZone by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (recording) {
            Text(
                text = stringResource(R.string.staff_chat_talk_cancel),
                color = if (cancelZone) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
        Box(
            modifier = Modifier.size(48.dp).pointerInput(id) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // Recording needs RECORD_AUDIO unless VoiceRecorder.standIn is set; without
                    // it, this press only asks for the permission and records nothing.
                    val allowed = VoiceRecorder.standIn != null ||
                        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    if (!allowed) micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    // Each press gets a new file in the cache dir, named by the current time in
                    // milliseconds.
                    val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
                    recording = allowed && recorder.start(file, voiceSec)
                    var released = false
                    while (true) {
                        // Only the pointer that went down is followed; if it vanishes from the
                        // event, the loop ends with released still false.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        // Y grows downward, so a slide up makes this difference positive; at
                        // density 2 the cancel zone starts beyond 160 px above the press.
                        cancelZone = down.position.y - change.position.y > CANCEL_ZONE_DP.dp.toPx()
                        if (!change.pressed) {
                            released = true
                            break
                        }
                    }
                    // StaffText.talkEnd turns recording, release and cancel zone into one outcome.
                    // Only SEND enqueues, and only when stop returns a length, which is capped at
                    // voiceSec.
                    when (StaffText.talkEnd(recording, released, cancelZone)) {
                        StaffText.Talk.SEND -> recorder.stop()?.let { sec ->
                            store.enqueue(context, id, "voice", file, "audio/mp4", sec.coerceAtMost(voiceSec))
                        }
                        StaffText.Talk.CANCEL -> recorder.cancel()
                        StaffText.Talk.NONE -> Unit
                    }
                    // Both flags reset after every gesture, whatever the outcome.
                    recording = false
                    cancelZone = false
                }
            },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.Mic,
                contentDescription = stringResource(R.string.staff_chat_voice),
                tint = if (recording) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

/** One message: the sender's name over the bubble, on the right for the user's own; [text] sits beside the bubble. */
@Composable
internal fun MessageRow(
    mine: Boolean,
    name: String?,
    text: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The column spans the width so the alignment can push the user's own messages to the right.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        name?.let { Text(text = it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The optional text is placed before the bubble in the same row.
            text?.invoke()
            content()
        }
    }
}

/** The day and time over a message that follows a pause. */
@Composable
internal fun TimeLine(dayTime: String?) {
    Text(
        text = dayTime.orEmpty(),
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun bubbleColor(mine: Boolean) =
    if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant

@Composable
internal fun TextBubble(text: String, mine: Boolean) {
    Text(
        text = text,
        modifier = Modifier
            .background(bubbleColor(mine), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        fontSize = 16.sp,
    )
}

/** A voice message: play/stop and its length; the width grows with the length. */
@Composable
internal fun VoiceBubble(id: Long, durSec: Int, mine: Boolean, playable: Boolean, source: suspend () -> String?) {
    // Playing state is shared: a bubble shows stop only while ChatPlayer reports its own id.
    val playing = ChatPlayer.playing.collectAsState().value == id
    val scope = rememberCoroutineScope()
    Row(
        modifier = Modifier
            .width(StaffText.voiceBubbleDp(durSec).dp)
            .background(bubbleColor(mine), RoundedCornerShape(12.dp))
            .clickable(enabled = playable) {
                // A tap on the playing bubble stops it; otherwise the source is resolved, and if
                // it gives a url, ChatPlayer plays it under this id.
                if (playing) ChatPlayer.stop() else scope.launch { source()?.let { ChatPlayer.play(id, it) } }
            }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow, contentDescription = stringResource(R.string.staff_chat_voice))
        Text(text = StaffText.voiceLabel(durSec), fontSize = 14.sp)
    }
}

/** A received photo, fetched through a fresh media url. */
@Composable
internal fun RemotePhoto(m: StaffChatMessageDto, fresh: suspend (Long) -> String?, modifier: Modifier = Modifier.width(220.dp)) {
    // Keyed on the message id, so the url is resolved and the bitmap loaded again only for another
    // message; a null url leaves the placeholder.
    val bitmap by produceState<Bitmap?>(null, m.id) {
        value = ResolvedUrl(fresh, m)()?.let { withContext(Dispatchers.IO) { StaffClient.loadBitmap(it) } }
    }
    PhotoBox(bitmap, modifier)
}

/** A photo still on this device (a staged send or a shot to confirm). */
@Composable
internal fun LocalPhoto(path: String, mine: Boolean) {
    val bitmap by produceState<Bitmap?>(null, path) {
        // Decoding runs on the IO dispatcher; a file that cannot be decoded leaves the placeholder
        // box.
        value = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(path) }
    }
    PhotoBox(bitmap, Modifier.width(if (mine) 180.dp else 220.dp))
}

@Composable
private fun PhotoBox(bitmap: Bitmap?, modifier: Modifier) {
    // Until the bitmap arrives, or if it never does, a tinted box with the photo label shows
    // instead.
    if (bitmap != null) {
        Image(bitmap.asImageBitmap(), contentDescription = stringResource(R.string.staff_chat_photo), modifier = modifier)
    } else {
        Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant).padding(24.dp)) {
            Text(stringResource(R.string.staff_chat_photo), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** A failed call: a closed chat marks the room closed, anything else shows its message. */
internal fun chatRoomFailed(onClosed: () -> Unit, errorState: MutableState<String?>, result: ChatCall.Failed) {
    // A closed chat only calls onClosed and leaves the error line as it was.
    if (result.closed) onClosed() else errorState.value = result.message
}

/** Fetches the messages after the newest shown one, adds them and moves the read mark. */
internal suspend fun chatRoomFetchNew(
    fetchLock: Mutex,
    backend: ChatBackend,
    context: Context,
    roomId: Int,
    onClosed: () -> Unit,
    cursor: MutableState<Long?>,
    onUnread: (Int) -> Unit,
    list: MutableState<List<StaffChatMessageDto>>,
) = fetchLock.withLock {
    // Asks for up to PAGE messages after the cursor; the call runs inside the lock for its whole
    // duration.
    when (val r = backend.messages(context, roomId, cursor.value, null, PAGE)) {
        is ChatCall.Ok -> if (r.value.messages.isNotEmpty()) {
            // Merging drops ids already shown and sorts by id: shown 1, 2, 3 and fetched 3, 4 give
            // 1, 2, 3, 4, and the cursor moves to 4.
            list.value = (list.value + r.value.messages).distinctBy { it.id }.sortedBy { it.id }
            cursor.value = list.value.last().id
            // The read mark moves only when something new arrived; a failed call other than a
            // closed chat is ignored.
            chatRoomRead(backend, context, roomId, cursor.value, onUnread)
        }
        is ChatCall.Failed -> if (r.closed) onClosed()
    }
}

private suspend fun chatRoomRead(backend: ChatBackend, context: Context, roomId: Int, last: Long?, onUnread: (Int) -> Unit) {
    // With no message yet there is nothing to mark; onUnread is called only when the read call
    // succeeds.
    if (last == null) return
    (backend.read(context, roomId, last) as? ChatCall.Ok)?.let { onUnread(it.value) }
}

/** A shot from the camera, shrunk for sending, waits in [preview] to be confirmed. */
internal fun shot(scope: CoroutineScope, preview: MutableState<File?>, file: File) {
    // compressShot runs on the IO dispatcher; the preview state is then set back on the scope's
    // own dispatcher, which opens the confirm dialog.
    scope.launch { preview.value = withContext(Dispatchers.IO) { compressShot(file) } }
}

/** Forgets the room's thread and loads it again. */
internal fun resetChatState(
    store: ChatStore,
    roomId: Int,
    listState: MutableState<List<StaffChatMessageDto>>,
    moreState: MutableState<Boolean?>,
    errorState: MutableState<String?>,
    cursorState: MutableState<Long?>,
    loadingState: MutableState<Boolean>,
    closedState: MutableState<Boolean?>,
) {
    // With the kept thread gone and the list emptied, leaving the room stores nothing until
    // messages load again.
    store.threads.remove(roomId)
    listState.value = emptyList()
    moreState.value = null
    errorState.value = null
    cursorState.value = null
    closedState.value = null
    // loading is set last. A room whose effect is keyed on it reads the first page again, and the
    // emptied list brings back the loading text.
    loadingState.value = true
}
