/*
 * Renders one chat message in a lazy list: it takes the message at index, adds a time divider when
 * StaffText.timeBreak calls for one, and wraps the content in a MessageRow labelled with the
 * sender. The bubble inside is picked by the message kind.
 */
package com.dalvotra.app.ui.staff

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalvotra.app.data.api.StaffChatMessageDto
import com.dalvotra.app.domain.StaffText

@androidx.compose.runtime.Composable
fun LazyItemScope.ChatMessageItem(
    index: Int,
    items: kotlin.collections.List<com.dalvotra.app.data.api.StaffChatMessageDto>,
    me: String?,
    nameOf: (com.dalvotra.app.data.api.StaffChatMessageDto) -> String?,
    listState: androidx.compose.runtime.MutableState<kotlin.collections.List<com.dalvotra.app.data.api.StaffChatMessageDto>>,
    fresh: suspend (Long) -> String?,
    viewPhotoState: androidx.compose.runtime.MutableState<com.dalvotra.app.data.api.StaffChatMessageDto?>,
) {
    val m = items[index]
    // The previous message is read from the live listState value, not from items; at index 0
    // getOrNull gives null, so timeBreak gets a null earlier time.
    val prev = listState.value.getOrNull(index - 1)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (StaffText.timeBreak(prev?.at, m.at)) TimeLine(StaffText.dayTime(m.at))
        // Own messages are labelled with me, others with whatever nameOf returns.
        MessageRow(m.mine, if (m.mine) me else nameOf(m)) {
            ChatMessageBubble(m, fresh, viewPhotoState)
        }
    }
}

@Composable
private fun ChatMessageBubble(
    m: StaffChatMessageDto,
    fresh: suspend (Long) -> String?,
    viewPhoto: MutableState<StaffChatMessageDto?>
) = if (m.kind == "photo") {
    Box(Modifier.clickable(onClick = ViewPhotoOnClick(m, viewPhoto)), contentAlignment = Alignment.Companion.TopStart) {
        RemotePhoto(m = m, fresh = fresh)
    }
} else if (m.kind == "voice") {
    // A missing duration shows as 0, and hasUrl stays false while the message has no url.
    val duration = m.duration_s ?: 0
    val hasUrl = (m.url != null)
    VoiceBubble(m.id, duration, m.mine, hasUrl, ResolvedUrl(fresh, m))
} else {
    // Every kind other than photo and voice falls through to a text bubble, with null text passed
    // as "".
    TextBubble(text = m.text ?: "", mine = m.mine)
}
