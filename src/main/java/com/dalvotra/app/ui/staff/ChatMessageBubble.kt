package com.dalvotra.app.ui.staff

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dalvotra.app.data.api.StaffChatMessageDto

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
    val id = m.id
    // A voice message with no duration shows as zero seconds.
    val duration = m.duration_s ?: 0
    val mine = m.mine
    // Only records whether a stored url exists; playback resolves through ResolvedUrl.
    val hasUrl = (m.url != null)
    VoiceBubble(id, duration, mine, hasUrl, ResolvedUrl(fresh, m))
} else {
    // Any kind other than photo or voice renders as text, with missing text shown empty.
    TextBubble(text = m.text ?: "", mine = m.mine)
}
