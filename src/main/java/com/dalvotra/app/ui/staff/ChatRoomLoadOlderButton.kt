/*
 * Renders a full-width list row that pages backwards through the room's history. On click it takes
 * the id of the first message in the shared list, launches a backend.messages request for up to 50
 * messages with that id as the anchor, and merges the result into the list. On success it also
 * stores the response's more flag. On failure it passes the result, the close callback and the
 * error state to chatRoomFailed.
 */
package com.dalvotra.app.ui.staff

import android.content.Context

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.dalvotra.app.data.api.StaffChatMessageDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * List item with a button that loads the messages older than the oldest one shown.
 */
internal class ChatRoomLoadOlderButton(
    private val listState: androidx.compose.runtime.MutableState<List<StaffChatMessageDto>>,
    private val scope: CoroutineScope,
    private val backend: ChatBackend,
    private val context: Context,
    private val roomId: Int,
    private val moreState: androidx.compose.runtime.MutableState<Boolean?>,
    private val onClosed: () -> Unit,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The click lambda is remembered against the listed states and callbacks, so it is rebuilt
        // only when one of those keys changes.
        val onClick = remember(listState, scope, backend, context, roomId, moreState, onClosed) {
            { 
                loadOlder(scope, listState, backend, context, roomId, moreState, onClosed, errorState)
            }
        }
        TextButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Load earlier messages")
        }
    }

    private fun loadOlder(
        scope: CoroutineScope,
        listState: androidx.compose.runtime.MutableState<List<StaffChatMessageDto>>,
        backend: ChatBackend,
        context: Context,
        roomId: Int,
        moreState: androidx.compose.runtime.MutableState<Boolean?>,
        onClosed: () -> Unit,
        errorState: androidx.compose.runtime.MutableState<String?>,
    ) {
        // The first element is taken as the oldest because the merge below keeps the list sorted
        // by ascending id. If the list is empty there is no anchor, so the click returns without a
        // request.
        val oldest = listState.value.firstOrNull()?.id ?: return
        // The request runs in the supplied scope, so its lifetime follows that scope.
        scope.launch {
            when (
                val result = backend.messages(
                    context,
                    roomId,
                    null,
                    oldest,
                    50,
                )
            ) {
                is ChatCall.Ok -> {
                    // The fetched page is placed first, distinctBy keeps the first copy of each
                    // id, and sortedBy restores ascending order. For example, the current list
                    // [10, 11] plus the fetched [8, 9, 10] gives [8, 9, 10, 11], keeping the
                    // fetched copy of 10.
                    listState.value = (result.value.messages + listState.value)
                        .distinctBy { it.id }
                        .sortedBy { it.id }
                    // moreState is written only on success and takes the response's flag
                    // unchanged.
                    moreState.value = result.value.more
                }
                is ChatCall.Failed -> chatRoomFailed(onClosed, errorState, result)
            }
        }
    }
}
