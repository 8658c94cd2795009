/*
 * Renders the card shown when access is lost, in one of two wordings: a deleted account or a lost
 * access token. The card reads the deletion request time from AccountDeletionMemo, and one derived
 * flag chooses both the title and the body. Dispatcher call and Telegram buttons follow. A
 * full-width button then opens the rebind dialog by writing to state that the caller passes in and
 * owns.
 */
package com.dalvotra.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.domain.AccountDeletionMemo
import com.dalvotra.app.domain.DispatcherContact
import com.dalvotra.app.ui.registration.DispatcherButtons

@Composable
internal fun TokenLostCard(
    context: Context,
    rebindDialog: MutableState<Boolean>,
    dispatcherContact: State<DispatcherContact.Contact?>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // collectAsState without an initial value takes the flow's current value at once, so the
        // card switches wording whenever the memo changes, with no blank first frame.
        val deletionRequestedAt = AccountDeletionMemo.observe(context)
            .collectAsState()
            .value
        // Distinguishes a deleted account from a merely lost access token
        val deleted = AccountDeletionMemo.accountDeleted(deletionRequestedAt)
        Text(
            mainScreenString(
                context,
                if (deleted) R.string.account_deleted_title else R.string.access_token_lost_title,
            ),
            fontSize = 16.sp, fontWeight = FontWeight.Bold,
        )
        Text(
            mainScreenString(
                context,
                if (deleted) R.string.account_deleted_body else R.string.access_token_lost_body,
            ),
            fontSize = 14.sp,
        )
        DispatcherButtons(
            callLabel = mainScreenString(context, R.string.reg_call_dispatcher),
            telegramLabel = mainScreenString(context, R.string.reg_telegram_dispatcher),
            contact = mainScreenContact(dispatcherContact),
            context = context,
        )
        // This only ever sets the flag to true; closing the dialog is left to whoever reads
        // rebindDialog.
        OutlinedButton(
            onClick = { setRebindDialogOpen(rebindDialog, true) },
            modifier = Modifier.fillMaxWidth(),
        ) { MainScreenRebindButtonLabel(context) }
    }
}
