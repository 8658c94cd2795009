/*
 * Stacks up to two full-width outlined buttons for reaching the dispatcher, one for each channel
 * the contact has. A tap passes the context and that channel's value to DispatcherContact.call or
 * DispatcherContact.telegram. A contact with neither a phone nor a Telegram link leaves the column
 * empty.
 */
package com.dalvotra.app.ui.registration

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalvotra.app.domain.DispatcherContact
import com.dalvotra.app.ui.fleetButtonShape

/** Call and Telegram buttons for the dispatcher; a channel the contact lacks gets no button. */
@Composable
internal fun DispatcherButtons(
    callLabel: String,
    telegramLabel: String,
    contact: DispatcherContact.Contact,
    context: Context,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The button's content slot comes from a helper built on the given label.
        contact.phone?.let { phone ->
            OutlinedButton(
                onClick = { DispatcherContact.call(context, phone) },
                modifier = Modifier.fillMaxWidth(),
                shape = fleetButtonShape,
                content = DispatcherCallButtonContent(callLabel).content,
            )
        }
        contact.telegramUrl?.let { url ->
            OutlinedButton(
                onClick = { DispatcherContact.telegram(context, url) },
                modifier = Modifier.fillMaxWidth(),
                shape = fleetButtonShape,
                content = DispatcherTelegramButtonContent(telegramLabel).content,
            )
        }
    }
}
