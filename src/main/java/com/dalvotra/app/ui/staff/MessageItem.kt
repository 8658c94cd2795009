/*
 * Draws one outgoing ChatStore message as the user's own row, always marked mine and named with
 * me. A badge beside the content reflects the send state: a small spinner while sending, otherwise
 * a red round alert icon whose tap goes through FailedTapOnClick into the shared failedTap state.
 * The content is a voice bubble played from the local file via OutPath, or a LocalPhoto of o.path.
 */
package com.dalvotra.app.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvotra.app.R
import com.dalvotra.app.ui.staff.ChatStore.Out
import com.dalvotra.app.ui.staff.ChatStore.OutState

@androidx.compose.runtime.Composable
fun LazyItemScope.MessageItem(
    index: Int,
    items: kotlin.collections.List<ChatStore.Out>,
    me: String?,
    failedTap: androidx.compose.runtime.MutableState<String?>,
) {
    val out = items[index]
    MessageRow(mine = true, name = me, text = { FailedMessageBadge(out, failedTap) }) {
        OutgoingMedia(out)
    }
}

@Composable
private fun FailedMessageBadge(o: Out, failedTap: MutableState<String?>) {
    // Only SENDING shows the spinner; every other state gets the tappable alert badge.
    if (o.state == OutState.SENDING) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Box(
            Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.error)
                .clickable(onClick = FailedTapOnClick(o, failedTap)),
            contentAlignment = Alignment.Center,
        ) {
            // The content description comes from a string resource, so screen readers have a label
            // for the badge.
            Icon(
                Icons.Filled.PriorityHigh,
                contentDescription = stringResource(R.string.staff_chat_failed),
                modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
        }
    }
}

@Composable
private fun OutgoingMedia(o: Out) {
    // Any kind other than voice is shown as a local photo. For voice, the hash is widened to Long
    // before abs, so Int.MIN_VALUE cannot overflow. The +1 keeps the id below zero: hash 0 gives
    // -1, and hash -7 gives -8.
    if (o.kind == "voice") {
        // Pending voice messages get a negative id derived from the client id.
        VoiceBubble(
            -(kotlin.math.abs(o.clientId.hashCode().toLong()) + 1),
            o.durationSec ?: 0, true, true, OutPath(o)
        )
    } else LocalPhoto(o.path, true)
}
