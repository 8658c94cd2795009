/*
 * Holds the row content for a dispatcher Telegram button as a composable lambda. The lambda is
 * created once for each instance, closing over the label passed to the constructor.
 */
package com.dalvotra.app.ui.registration

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Content of the dispatcher Telegram button: icon and single-line label.
 */
internal class DispatcherTelegramButtonContent(private val telegramLabel: String) {
    /**
     * The icon has no contentDescription, so only the label describes the button. The 18dp icon
     * and 6dp gap lead, and the label is limited to one line so the button keeps a single row
     * height.
     */
    val content: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Send, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(telegramLabel, maxLines = 1)
    }
}
