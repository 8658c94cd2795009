/*
 * Renders the notice for a dismissed access state: a bold title, a body that has the dismissal
 * reason inserted, then call and Telegram buttons for the dispatcher. Every text is resolved
 * through mainScreenString with the given context. The dispatcher contact is taken from the
 * dispatcherContact state through mainScreenContact, so the caller decides which contact the
 * buttons use.
 */
package com.dalvotra.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.domain.AccessState
import com.dalvotra.app.domain.DispatcherContact
import com.dalvotra.app.ui.registration.DispatcherButtons

@Composable
internal fun DismissedNotice(
    dismissed: AccessState.Dismissed,
    context: Context,
    dispatcherContact: State<DispatcherContact.Contact?>,
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            mainScreenString(context, R.string.reg_dismissed_title),
            fontSize = 16.sp, fontWeight = FontWeight.Bold,
        )
        // Falls back to a generic text when no dismissal reason was given
        val reason = dismissed.reason
            ?: mainScreenString(context, R.string.reg_rejected_no_reason)
        // The reason, given or fallback, is passed as the format argument of reg_dismissed_body,
        // so that string carries a placeholder for it.
        Text(
            mainScreenString(context, R.string.reg_dismissed_body, reason),
            fontSize = 14.sp,
        )
        // The same two button labels and contact lookup are used by the token-lost card.
        DispatcherButtons(
            callLabel = mainScreenString(context, R.string.reg_call_dispatcher),
            telegramLabel = mainScreenString(context, R.string.reg_telegram_dispatcher),
            contact = mainScreenContact(dispatcherContact),
            context = context,
        )
    }
}
