package com.dalvotra.app.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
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

/**
 * A message in the SENDING state shows a spinner; every other state shows a tappable error badge.
 */
@Composable
private fun FailedMessageBadge(o: Out, failedTap: MutableState<String?>) {
    if (o.state == OutState.SENDING) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
    } else {
        // Tapping the badge stores the message's client id in failedTap so the caller can act on
        // it.
        Box(
            Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.error)
                .clickable(onClick = FailedTapOnClick(o, failedTap)),
            contentAlignment = Alignment.Center,
        ) {
            // White on the error colour; the description gives screen readers the failure label.
            Icon(
                Icons.Filled.PriorityHigh,
                contentDescription = stringResource(R.string.staff_chat_failed),
                modifier = Modifier.size(18.dp),
                tint = Color.White,
            )
        }
    }
}
