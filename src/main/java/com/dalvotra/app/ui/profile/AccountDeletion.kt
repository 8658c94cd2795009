/*
 * Renders a card that lets a registered device ask for deletion of its own account or withdraw a
 * pending request. The pending timestamp requestedAt drives the card. A one-time status fetch
 * seeds it, and send() replaces it with whatever the request or cancel response returns. Each new
 * value is mirrored into AccountDeletionMemo. A new request must pass through the confirmation
 * dialog, which is opened by setting confirming, while cancelling goes straight to send(). busy
 * disables the card's buttons while a call runs.
 */
package com.dalvotra.app.ui.profile

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.data.api.DeviceTokenStore
import com.dalvotra.app.data.api.RetrofitClient
import com.dalvotra.app.domain.AccountDeletionMemo
import com.dalvotra.app.domain.StaffText
import com.dalvotra.app.ui.fleetButtonShape
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Kad padam akaun sendiri — hanya untuk peranti berdaftar. Pemandu boleh hantar permintaan
 * padam akaun, dan BATALKAN permintaan yang masih menunggu.
 */
@Composable
fun AccountDeletionCard(context: Context) {
    // Without a device token the composable emits nothing and returns before the LaunchedEffect,
    // so no status call is made.
    if (DeviceTokenStore.get(context) == null) return

    val scope = rememberCoroutineScope()
    val api = remember { RetrofitClient.getApiService() }
    var requestedAt by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<Pair<String, Boolean>?>(null) }   // (mesej, ralat)

    // Semak status sekali saat muncul.
    LaunchedEffect(Unit) {
        // A thrown exception, a non-2xx status or a missing body all collapse to null, which
        // leaves requestedAt null and shows the request button.
        val d = withContext(Dispatchers.IO) {
            runCatching { api.getMyStatus().takeIf { it.isSuccessful }?.body()?.driver }.getOrNull()
        }
        requestedAt = d?.delete_requested_at
        // The memo is written only when the driver record arrived, so a failed lookup leaves the
        // stored value untouched.
        if (d != null) AccountDeletionMemo.remember(context, d.delete_requested_at)
    }

    // cancel = true calls cancelAccountDeletion and false calls requestAccountDeletion. In both
    // cases the new requestedAt is read from the response body, so the card shows the server's
    // answer rather than assuming the outcome of the action.
    fun send(cancel: Boolean) {
        busy = true
        // Clearing message first hides a stale result while the call runs.
        message = null
        scope.launch {
            val resp = withContext(Dispatchers.IO) {
                runCatching { if (cancel) api.cancelAccountDeletion() else api.requestAccountDeletion() }
                    .getOrNull()
            }
            if (resp?.isSuccessful == true) {
                requestedAt = resp.body()?.delete_requested_at
                AccountDeletionMemo.remember(context, requestedAt)
                // Only a cancel shows a success note. A successful request is signalled by the
                // card switching to the pending view when the body carries a timestamp.
                if (cancel) message = context.getString(R.string.account_delete_cancelled) to false
            } else {
                // Both a thrown exception and a non-2xx status land here, and requestedAt keeps
                // its previous value.
                message = context.getString(R.string.account_delete_failed) to true
            }
            // busy is cleared on both branches, which re-enables the buttons.
            busy = false
        }
    }

    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Copying into a local val lets the null check smart-cast, which the delegated state
            // property itself does not allow.
            val sent = requestedAt
            if (sent != null) {
                // Permintaan tertunda — papar masa dihantar + butang batal.
                Text(
                    text = context.getString(R.string.account_delete_sent, StaffText.dayTime(sent) ?: ""),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 15.sp
                )
                TextButton(onClick = { send(cancel = true) }, enabled = !busy) {
                    Text(text = context.getString(R.string.account_delete_cancel), fontSize = 15.sp)
                }
            } else {
                OutlinedButton(
                    onClick = { confirming = true },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = fleetButtonShape
                ) {
                    Text(text = context.getString(R.string.account_delete), color = MaterialTheme.colorScheme.error, fontSize = 16.sp)
                }
            }
            // isErr selects the error colour; otherwise the note uses the tertiary colour.
            message?.let { (msg, isErr) ->
                Text(
                    text = msg,
                    color = if (isErr) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.tertiary,
                    fontSize = 14.sp
                )
            }
        }
    }

    // Confirm clears confirming before calling send(cancel = false), so the dialog closes as the
    // request starts. Every other way out only closes it.
    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text(text = context.getString(R.string.account_delete_title)) },
            text = { Text(text = context.getString(R.string.account_delete_text), fontSize = 16.sp) },
            confirmButton = {
                TextButton(onClick = { confirming = false; send(cancel = false) }) {
                    Text(text = context.getString(R.string.account_delete_confirm), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) { Text(text = context.getString(R.string.staff_cancel)) }
            }
        )
    }
}
