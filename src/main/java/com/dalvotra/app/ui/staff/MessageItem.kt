package com.dalvotra.app.ui.staff

import androidx.compose.foundation.lazy.LazyItemScope

@androidx.compose.runtime.Composable
fun LazyItemScope.MessageItem(
    index: Int,
    items: kotlin.collections.List<ChatStore.Out>,
    me: String,
    failedTap: androidx.compose.runtime.MutableState<kotlin.collections.List<ChatStore.Out>>,
) {
    val out = items[index]
    // Always drawn as the user's own row; failed-send taps are handled inside the text slot.
    MessageRow(mine = true, name = me, text = { FailedTapContent(out, failedTap) }) {
        MessageBodyContent(out)
    }
}
