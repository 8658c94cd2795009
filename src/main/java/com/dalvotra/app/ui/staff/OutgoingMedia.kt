package com.dalvotra.app.ui.staff

import androidx.compose.runtime.Composable
import com.dalvotra.app.ui.staff.ChatStore.Out

@Composable
private fun OutgoingMedia(o: Out) {
    // Any kind but voice shows a local photo; a hashCode of 0 yields id -1.
    if (o.kind == "voice") {
        // Pending voice messages get a negative id derived from the client id.
        VoiceBubble(
            -(kotlin.math.abs(o.clientId.hashCode().toLong()) + 1),
            o.durationSec ?: 0, true, true, OutPath(o)
        )
    } else LocalPhoto(o.path, true)
}
