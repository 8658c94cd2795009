/*
 * Adapts chatRoomListContent to the LazyListScope receiver lambda that a lazy list takes. It
 * captures the messages, the shared Compose states, the backend, the coroutine scope and the
 * callbacks. When invoked, it forwards all of these along with the list scope to build the rows.
 */
package com.dalvotra.app.ui.staff

import android.content.Context

import androidx.compose.foundation.lazy.LazyListScope

import com.dalvotra.app.data.api.StaffChatMessageDto

import kotlinx.coroutines.CoroutineScope

/**
 * Builds the content of the chat room's message list.
 */
internal class StaffChatLazyListBuilder(
    private val items: List<StaffChatMessageDto>,
    private val listState: androidx.compose.runtime.MutableState<List<StaffChatMessageDto>>,
    private val moreState: androidx.compose.runtime.MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val backend: ChatBackend,
    private val context: Context,
    private val roomId: Int,
    private val onClosed: () -> Unit,
    private val cursorState: androidx.compose.runtime.MutableState<Long>,
    private val text: String,
    private val onUnread: (Int) -> Unit,
    private val onDone: (List<Long>, () -> Unit) -> Unit,
    private val flagState: androidx.compose.runtime.MutableState<Boolean>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
    private val selectionState: androidx.compose.runtime.MutableState<
        com.dalvotra.app.ui.staff.composables.SelectionState?,
        >,
) : Function1<LazyListScope, Unit> {
    override fun invoke(padding: LazyListScope) {
        // The LazyListScope, received as padding, is passed last. moreState and flagState are both
        // MutableState<Boolean>, so swapping their order here would still compile.
        chatRoomListContent(items, listState, moreState, scope, backend, context, roomId, onClosed, cursorState, text, onUnread, onDone, flagState, errorState, selectionState, padding)
    }
}
