package com.dalvotra.app.ui.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.unit.dp
import com.dalvotra.app.domain.StaffText
import com.dalvotra.app.ui.viewmode.ViewPhoto

@androidx.compose.runtime.Composable
fun LazyItemScope.ChatMessageItem(
    index: Int,
    items: kotlin.collections.List<com.dalvotra.app.data.api.StaffChatMessageDto>,
    me: String,
    nameOf: (com.dalvotra.app.data.api.StaffChatMessageDto) -> String,
    listState: androidx.compose.runtime.MutableState<kotlin.collections.List<com.dalvotra.app.data.api.StaffChatMessageDto>>,
    fresh: (Any?, Any?) -> kotlin.collections.Set<com.dalvotra.app.data.api.StaffChatMessageDto>,
    viewPhotoState: androidx.compose.runtime.MutableState<ViewPhoto?>,
) {
    val m = items[index]
    val s = StaffText
    // Previous row comes from listState, not items; index 0 gives null, so the first message has
    // no predecessor.
    val prev = listState.value.getOrNull(index - 1)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The divider shows only when timeBreak reports a break between prev and this message.
        if (s.timeBreak(prev?.at, m.at)) TimeLine(StaffText.dayTime(m.at))
        // Own messages show me as the name; others use nameOf.
        MessageRow(m.mine, if (m.mine) me else nameOf(m)) {
            // Any kind other than photo or voice falls back to plain text.
            when (m.kind) {
                "photo" -> PhotoContent(m, fresh) { rot -> viewPhotoState.value = ViewPhoto(m.url, rot, m.auto) }
                "voice" -> VoiceContent(m)
                else -> TextContent(m)
            }
        }
    }
}
