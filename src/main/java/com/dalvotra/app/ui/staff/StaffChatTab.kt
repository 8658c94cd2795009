/*
 * Shows either the list of staff chat rooms or one open room, keeping its state in the shared
 * staffChatStore so that the list, the open id and the auto-open flag outlive this composable.
 * Each refreshKey change runs load, which fetches chatRooms through staffChatCall, writes the
 * result to both the store and local state, and reports the unread total upward. While openId
 * matches a loaded room, ChatRoom replaces the list. Closing the room clears the id in both places
 * and reloads. Tapping a row sets the id the same double way, without a reload.
 */
package com.dalvotra.app.ui.staff

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffChatRoomDto
import com.dalvotra.app.data.api.StaffChatRoomsDto
import com.dalvotra.app.data.api.StaffSession
import com.dalvotra.app.domain.StaffText
import java.io.File
import kotlinx.coroutines.launch

/**
 * The staff rooms: the list from chatRooms(), kept in the store, and the picked room. A lone room
 * opens by itself, once per owner.
 */
@Composable
fun StaffChatTab(
    context: Context,
    refreshKey: Int,
    requestPhoto: ((File) -> Unit) -> Unit,
    onUnread: (Int) -> Unit,
) {
    // attach runs on every recomposition, not once, with the current context.
    val store = staffChatStore
    store.attach(context)
    val scope = rememberCoroutineScope()
    // Seeded from the store, so re-entering the tab shows the last list at once while the reload
    // runs.
    var data by remember { mutableStateOf(store.rooms) }
    var error by remember { mutableStateOf<String?>(null) }
    // `store.openId` is not compose state; mirrored so the room shows and hides.
    var openId by remember { mutableStateOf(store.openId) }

    // This is a local suspend function shared by the refresh effect and the room's onClose. On
    // failure only the error is set, so the previous list stays shown below the message.
    suspend fun load() {
        // The trailing lambda returns its argument as is, so an Ok result carries the
        // StaffChatRoomsDto from chatRooms().
        when (val r = staffChatCall(context, { it.chatRooms() }) { it }) {
            is ChatCall.Ok -> {
                // The store copy serves later entries to the tab, and the local copy triggers
                // recomposition. Both must be written.
                store.rooms = r.value
                data = r.value
                error = null
                onUnread(r.value.unread)
                // singleOrNull is null for zero rooms and for two or more, so auto-open happens
                // only with exactly one room. autoOpened is set before opening, so once the user
                // closes that room, later reloads do not open it again.
                r.value.rooms.singleOrNull()?.takeIf { !store.autoOpened }?.let {
                    store.autoOpened = true
                    store.openId = it.id
                    openId = it.id
                }
            }
            is ChatCall.Failed -> error = r.message
        }
    }
    // The key is refreshKey, so the first composition and every new key value reload the list.
    // Recomposing with the same key does not.
    LaunchedEffect(refreshKey) { load() }

    val rooms: StaffChatRoomsDto? = data
    // The room is looked up among the loaded rooms. If openId names a room that is no longer
    // listed, room is null and the list shows, while store.openId still holds the stale id.
    val room = rooms?.rooms?.firstOrNull { it.id == openId }
    if (rooms != null && room != null) {
        // The sender's own name comes from the live session. Media settings and the voice length
        // limit come from the list response, not from the room row.
        ChatRoom(
            context = context,
            store = store,
            id = room.id,
            title = room.title,
            me = StaffSession.observe(context).collectAsState().value?.name,
            media = rooms.media,
            voiceSec = rooms.limits.voice_sec,
            requestPhoto = requestPhoto,
            onClose = {
                store.openId = null
                openId = null
                scope.launch { load() }
            },
            onUnread = onUnread,
            senderName = { it.user_name },
        )
        // The early return keeps the list from being drawn under the open room.
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 10.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A failed reload shows the error above whatever list is still held.
        error?.let { Text(text = it, color = MaterialTheme.colorScheme.error, fontSize = 15.sp) }
        // Loading text appears only before the first result and while there is no error. The empty
        // text appears only after a successful load that returned no rooms.
        if (rooms == null && error == null) {
            Text(text = stringResource(R.string.staff_loading), color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else if (rooms != null && rooms.rooms.isEmpty()) {
            Text(text = stringResource(R.string.staff_chat_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        rooms?.rooms?.forEach { item ->
            RoomRow(item) {
                // Both copies are set, just as in load. The room opens from the data already held,
                // with no fetch.
                store.openId = item.id
                openId = item.id
            }
        }
    }
}

/** One room: initials, title, the last message and the unread count. */
@Composable
private fun RoomRow(item: StaffChatRoomDto, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(40.dp).background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The avatar circle shows StaffText.initials of the title, not an image.
                Text(text = StaffText.initials(item.title), fontWeight = FontWeight.SemiBold)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(text = item.title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                item.last?.let {
                    // For photo and voice messages a fixed label stands in for the text. Any other
                    // kind shows its text, or nothing when the text is null.
                    val text = when (it.kind) {
                        "photo" -> stringResource(R.string.staff_chat_photo)
                        "voice" -> stringResource(R.string.staff_chat_voice)
                        else -> it.text.orEmpty()
                    }
                    // A non-null user becomes a prefix: with user "A" and text "hi" the line reads
                    // "A: hi". With a null user it reads just "hi".
                    Text(
                        text = it.user?.plus(": ").orEmpty() + text,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // Counts of zero or below show no badge.
            if (item.unread > 0) {
                // The badge is capped: 150 shows "99+", while 99 shows "99".
                Badge { Text(text = if (item.unread > 99) "99+" else item.unread.toString()) }
            }
        }
    }
}
