package com.dalvotra.app.ui.staff

import com.dalvotra.app.data.api.StaffChatMessageDto

/**
 * Resets the chat room state held in the captured states.
 */
internal class StaffChatStateReset(
    private val store: ChatStore,
    private val roomId: Int,
    private val listState: androidx.compose.runtime.MutableState<List<StaffChatMessageDto>>,
    private val moreState: androidx.compose.runtime.MutableState<Boolean?>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
    private val cursorState: androidx.compose.runtime.MutableState<Long?>,
    private val loadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val closedState: androidx.compose.runtime.MutableState<Boolean?>,
) : Function0<Unit> {
    /**
     * moreState and closedState are both MutableState<Boolean?>, so swapping their order here would
     * still compile.
     */
    override fun invoke() {
        resetChatState(store, roomId, listState, moreState, errorState, cursorState, loadingState, closedState)
    }
}
