/*
 * Shows staff members' chats with drivers as a searchable, polled list, and an opened chat as a
 * chat room with a driver header. StaffChatSection picks between room chats and driver chats, with
 * a tab row when both may be shown. StaffDriverChats keeps the list in compose state and loads it
 * through loadChats. loadChats shares a sequence counter so only the newest load is applied.
 * Opening a chat sets the file-level openHeader and the store's openId together, and the room
 * shows only while their chat ids match. Because chatPart and openHeader are top-level vars, they
 * outlive the composables and keep the last pick and header for the whole process.
 */
package com.dalvotra.app.ui.staff

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle

import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffClient
import com.dalvotra.app.data.api.StaffDriverChatDto
import com.dalvotra.app.data.api.StaffDriverChatOpenRequest
import com.dalvotra.app.data.api.StaffDriverChatsDto
import com.dalvotra.app.data.api.StaffResult
import com.dalvotra.app.data.api.StaffSession

import java.io.File

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The last picked part of the chat section (0 rooms, 1 drivers).
private var chatPart = 0

/**
 * Poll interval after a successful load, and also the wait while the screen is not resumed.
 */
private const val LIST_POLL_MS = 15_000L
// Pause after a search edit before loading, so typing doesn't load on every key.
private const val SEARCH_PAUSE_MS = 400L

// Header of the open driver chat; used while its chat id is the open one.
private var openHeader: StaffDriverChatDto? = null

/**
 * Driver chats: a searchable list; picking a chat opens it as a chat room with
 * a header: the plate is the title and the driver's name + call button sit under it.
 */
@Composable
fun StaffDriverChats(
    context: Context,
    refreshKey: Int,
    requestPhoto: ((File) -> Unit) -> Unit,
    onUnread: (Int) -> Unit,
) {
    // attach(context) runs on every recomposition of this composable, not once.
    val store = staffDriverChatStore
    store.attach(context)
    val scope = rememberCoroutineScope()
    // Read so the poll loop can skip network loads while the screen is in the background.
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Load sequence: a response is applied only if no newer load started after it.
    val seq = remember { intArrayOf(0) }

    // Only the search survives recreation; data and error start over as null, so the list shows
    // "loading" again until the first load.
    var query by rememberSaveable { mutableStateOf("") }
    var data by remember { mutableStateOf<StaffDriverChatsDto?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // True while an open request runs; it disables the rows so one tap opens at most one chat.
    var opening by remember { mutableStateOf(false) }
    // `store.openId` is not compose state; mirror it so the room rebuilds on open/close.
    var openId by remember { mutableStateOf(store.openId) }

    // Leaves the open chat and reloads the list.
    fun close() {
        // Both the store field and the local mirror are cleared, since only the mirror change
        // triggers recomposition back to the list.
        store.openId = null
        openId = null
        scope.launch { loadChats(seq, context, onUnread, query, { data = it }, { error = it }) }
    }

    // The header counts only if its chat id equals openId; e.g. openHeader for chat 7 with openId
    // 9 gives null and the list is shown.
    val open = openHeader?.takeIf { it.chat_id != null && it.chat_id == openId }

    // The effect restarts whenever refreshKey or query changes, which cancels the running loop and
    // its pending delay. When typing "abc" quickly, each key restarts the 400 ms pause and only
    // the last search loads. A cleared search loads at once.
    LaunchedEffect(refreshKey, query) {
        // Runs on attach and after each search change (after a short pause for a search),
        // then polls: every 15 s, or 3 s after a failed load. No loading while not resumed.
        if (query.isNotBlank()) delay(SEARCH_PAUSE_MS)
        while (true) {
            val wait =
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    // A failed load retries after 3 s instead of 15 s. A result dropped as stale
                    // counts as success here.
                    if (loadChats(seq, context, onUnread, query, { data = it }, { error = it })) LIST_POLL_MS else 3_000L
                } else {
                    LIST_POLL_MS
                }
            delay(wait)
        }
    }

    if (open != null && openId != null) {
        // Non-null because the takeIf above requires chat_id to be non-null.
        val chatId = open.chat_id!!
        // A plate and a name give "plate · name", a lone value stands alone, and with neither the
        // generic driver label is used. Driver messages in the room are credited to the driver
        // name, falling back to the plate; staff messages are credited to their login.
        val title = listOfNotNull(open.plate, open.driver_name)
            .joinToString(" · ")
            .ifBlank { stringResource(R.string.staff_driver_chat_driver) }
        // Login name of the signed-in staff member, or null when the session flow holds no
        // session; the room gets it as `me`.
        val login = StaffSession.observe(context).collectAsState().value?.name
        // Media and voice limits come with the list; without it, no media and a 180 s voice limit.
        val caps = data
        val chatMedia = caps?.media ?: false
        val voiceSec = caps?.limits?.voice_sec ?: 180

        // The driver header sits above the room; closing goes back to the reloaded list.
        ChatRoom(
            context = context,
            store = store,
            id = chatId,
            title = title,
            me = login,
            media = chatMedia,
            voiceSec = voiceSec,
            requestPhoto = requestPhoto,
            onClose = {
                close()
            },
            onUnread = onUnread,
            senderName = { m -> if (m.author == "driver") open.driver_name ?: open.plate else m.login },
            topBar = { DriverChatHeader(context, open) { close() } },
        )
        // Returning skips only the list UI. The LaunchedEffect above is already composed, so
        // polling keeps running while the room is open and keeps updating the unread count and
        // media limits.
        return
    }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Input is cut to 40 characters on every edit, including pastes.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it.take(40) },
            placeholder = { Text(stringResource(R.string.staff_driver_chat_hint)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        val rows = data
        // A failed load leaves the previous rows in place, so the error shows above stale rows.
        error?.let { Text(text = it, color = MaterialTheme.colorScheme.error, fontSize = 15.sp) }
        // "Loading" shows only before any result, and never once an error is set.
        if (rows == null && error == null) {
            Text(
                text = stringResource(R.string.staff_loading),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else if (rows != null && rows.chats.isEmpty()) {
            // A blank search with no rows means there are no chats; a non-blank search means
            // nothing matched.
            Text(
                text =
                    stringResource(
                        if (query.isBlank()) {
                            R.string.staff_driver_chat_empty
                        } else {
                            R.string.staff_driver_chat_nothing
                        },
                    ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            rows?.chats?.forEach { item ->
                DriverChatRow(item, enabled = !opening) {
                    // Checked again because a second click can arrive before recomposition
                    // disables the card.
                    if (!opening) {
                        opening = true
                        scope.launch {
                            val dto =
                                if (item.chat_id == null && item.driver_id != null) {
                                    when (val r = StaffClient.call(context) { driverChatOpen(StaffDriverChatOpenRequest(item.driver_id!!)) }) {
                                        is StaffResult.Ok -> {
                                            r.value.chat
                                        }
                                        else -> {
                                            // A failed open shows the error above the list and
                                            // opens nothing.
                                            error = staffMessage(context, r)
                                            null
                                        }
                                    }
                                } else {
                                    // No server open needed; the row itself is the header.
                                    item
                                }
                            // A result without a chat id opens nothing and shows no message.
                            dto?.chat_id?.let {
                                // The header is stored before openId changes, so the recomposition
                                // caused by openId already finds a matching header at the check
                                // above.
                                openHeader = dto
                                store.openId = it
                                openId = it
                            }
                            // Reset after success, failure or a missing chat id, so the rows
                            // become tappable again.
                            opening = false
                        }
                    }
                }
            }
        }
    }
}

// Loads the chat list for the search; false only when an applied load failed.
private suspend fun loadChats(
    seq: IntArray,
    context: Context,
    onUnread: (Int) -> Unit,
    query: String,
    data: (StaffDriverChatsDto?) -> Unit,
    error: (String?) -> Unit,
): Boolean {
    // Every call bumps the counter, whether from polling, a search or close. E.g. a poll takes 5,
    // then a search takes 6; when the poll answers, 5 ≠ 6 and its result is dropped.
    val my = ++seq[0]
    // The search is trimmed and a blank one is sent as null, so "  " sends null and " ab " sends
    // "ab".
    val s = query.trim().ifEmpty { null }
    when (val r = StaffClient.call(context) { driverChats(s) }) {
        is StaffResult.Ok -> {
            // Reporting true keeps the poll loop from retrying fast on a result it never applied.
            if (my != seq[0]) return true // a newer load started and applies its own result
            data(r.value)
            error(null)
            // Passes the server's unread total from the response to the caller, which the section
            // shows on its tab badge.
            onUnread(r.value.unread)
            return true
        }
        else -> {
            // A stale failure is dropped the same way and neither sets the error nor counts as a
            // failure.
            if (my != seq[0]) return true
            error(staffMessage(context, r))
            return false
        }
    }
}

/**
 * One list card: plate with demo and deleted tags, driver name, a one-line preview of the last
 * message, and an unread badge on the right.
 */
@Composable
private fun DriverChatRow(
    item: StaffDriverChatDto,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        colors =
            CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Falls back to a dash when the chat has no plate.
                    Text(text = item.plate ?: "—", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    if (item.is_demo) Tag(stringResource(R.string.staff_driver_chat_demo))
                    if (item.deleted) Tag(stringResource(R.string.staff_driver_chat_deleted))
                }
                item.driver_name?.let {
                    Text(
                        text = it,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                item.last?.let {
                    // Driver messages get no prefix; staff messages get "login: ", or nothing when
                    // the login is null.
                    val who = if (it.author == "driver") "" else it.login?.plus(": ").orEmpty()
                    // Photo and voice messages show a label instead of their text; other kinds
                    // show their text, or nothing when it is null.
                    val text =
                        when (it.kind) {
                            "photo" -> stringResource(R.string.staff_chat_photo)
                            "voice" -> stringResource(R.string.staff_chat_voice)
                            else -> it.text ?: ""
                        }
                    Text(
                        text = who + text,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Counts above 99 are capped, so 150 shows "99+"; zero shows no badge.
            if (item.unread > 0) {
                Badge {
                    Text(text = if (item.unread > 99) "99+" else item.unread.toString())
                }
            }
        }
    }
}

/**
 * Small chip in theme surface colours with rounded small-shape corners, used for the demo and
 * deleted marks.
 */
@Composable
private fun Tag(text: String) {
    Text(
        text = text,
        modifier =
            Modifier
                .background(
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    shape = MaterialTheme.shapes.small,
                ).padding(horizontal = 6.dp, vertical = 1.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
    )
}

// The open chat's header: close button, the plate as title, the driver's name
// under it and a call button.
@Composable
private fun DriverChatHeader(
    context: Context,
    open: StaffDriverChatDto,
    onClose: () -> Unit,
) {
    // The header uses fixed light-grey colours that do not follow the theme.
    Column(modifier = Modifier.fillMaxWidth().background(Color(0xFFF7F7F7))) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose) {
                Icon(Icons.Filled.Close, contentDescription = null)
            }
            Column(modifier = Modifier.weight(1f)) {
                // With no plate, the generic driver label is the title.
                Text(
                    text = open.plate ?: stringResource(R.string.staff_driver_chat_driver),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                open.driver_name?.let {
                    Text(
                        text = it,
                        color = Color(0xFF6A6A6A),
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The call button dials the first of `phones`; there is no button without a number.
            open.phones.firstOrNull()?.let { phone ->
                IconButton(onClick = {
                    kotlin
                        .runCatching {
                            // ACTION_DIAL opens the dialer with the number filled in and does not
                            // place the call. NEW_TASK lets a non-activity context start it.
                            // runCatching swallows the failure when no app can handle it.
                            context.startActivity(
                                Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                }) {
                    Icon(
                        Icons.Filled.Phone,
                        contentDescription = stringResource(R.string.staff_driver_chat_call),
                    )
                }
            }
        }
        // A chat whose open flag is false gets a notice in the error colour under the header.
        if (!open.open) {
            Text(
                text = stringResource(R.string.staff_driver_chat_closed),
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * Rooms and driver chats on one tab. When both flags are set, a tab row
 * switches between the two parts (the pick is kept in `chatPart`); otherwise
 * only one part is shown.
 */
@Composable
fun StaffChatSection(
    context: Context,
    canSwitch: Boolean,
    showDrivers: Boolean,
    refreshKey: Int,
    requestPhoto: ((File) -> Unit) -> Unit,
    roomsUnread: Int,
    driversUnread: Int,
    onRoomsUnread: (Int) -> Unit,
    onDriversUnread: (Int) -> Unit,
) {
    // Without both flags only one part is shown. showDrivers alone gives driver chats, and
    // showDrivers false gives rooms whatever canSwitch is.
    if (!canSwitch || !showDrivers) {
        if (showDrivers) {
            StaffDriverChats(context, refreshKey, requestPhoto, onDriversUnread)
        } else {
            StaffChatTab(context, refreshKey, requestPhoto, onRoomsUnread)
        }
        return
    }
    // Starts from the last pick kept in chatPart, and each tab click updates both, so the choice
    // holds when the section is left and reopened.
    val part = remember { mutableStateOf(chatPart) }
    Column(modifier = Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = part.value) {
            Tab(
                selected = part.value == 0,
                onClick = { part.value = 0; chatPart = 0 },
                text = {
                    PartLabel(stringResource(R.string.staff_tab_chat), roomsUnread)
                },
            )
            Tab(
                selected = part.value == 1,
                onClick = { part.value = 1; chatPart = 1 },
                text = {
                    PartLabel(stringResource(R.string.staff_tab_driver_chats), driversUnread)
                },
            )
        }
        // weight(1f) gives the chosen part all height left below the tab row.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            if (part.value == 0) {
                // Switching parts removes the other part from composition, which drops its
                // remembered state and effects, including the driver search.
                StaffChatTab(context, refreshKey, requestPhoto, onRoomsUnread)
            } else {
                StaffDriverChats(context, refreshKey, requestPhoto, onDriversUnread)
            }
        }
    }
}

// Tab label with an unread badge (capped at 99+).
@Composable
private fun PartLabel(
    text: String,
    count: Int,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = text, fontSize = 15.sp)
        // Zero or negative counts show no badge, and counts over 99 show "99+".
        if (count > 0) {
            Badge {
                Text(text = if (count > 99) "99+" else count.toString())
            }
        }
    }
}
