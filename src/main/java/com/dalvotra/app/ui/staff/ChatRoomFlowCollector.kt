/*
 * Flow collector that filters a stream of room ids down to one room and, for each matching id,
 * calls chatRoomFetchNew with this room's fetch lock, cursor, message list and callbacks.
 */
package com.dalvotra.app.ui.staff

import android.content.Context

import com.dalvotra.app.data.api.StaffChatMessageDto

/**
 * Fetches new messages whenever the emitted room id is this room's id.
 */
internal class ChatRoomFlowCollector(
    private val roomId: Int,
    private val fetchLock: kotlinx.coroutines.sync.Mutex,
    private val backend: ChatBackend,
    private val context: Context,
    private val onClosed: () -> Unit,
    private val cursor: androidx.compose.runtime.MutableState<Long?>,
    private val onUnread: (Int) -> Unit,
    private val list: androidx.compose.runtime.MutableState<List<StaffChatMessageDto>>,
) : kotlinx.coroutines.flow.FlowCollector<Int> {
    override suspend fun emit(targetRoom: Int) {
        // An emitted id for any other room is dropped and no fetch is made.
        if (targetRoom == roomId) {
            // The cursor and list are MutableState references, so chatRoomFetchNew works on the
            // same shared Compose state the screen reads, and the same fetchLock is used for every
            // fetch this collector starts.
            chatRoomFetchNew(fetchLock, backend, context, roomId, onClosed, cursor, onUnread, list)
        }
    }
}
