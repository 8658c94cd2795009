/*
 * Shows the update dialog for whatever state AppUpdate reports, taking the update record from
 * every state except None, which draws nothing. The state chooses the body and buttons:
 * downloading shows progress, a stalled download offers a retry, offered or failed offers install,
 * and failed or stalled adds the browser download. A mandatory update drops the later button and
 * ignores outside dismissal.
 */
package com.dalvotra.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.domain.AppUpdate

/** The offered app update: install it, or retry or fetch it in the browser once it failed; a mandatory one can't be put off. */
@Composable
internal fun UpdateDialog(context: Context, state: AppUpdate.State, onDismiss: () -> Unit) {
    // The when lists every state, and each one except None carries the update record.
    val update = when (state) {
        is AppUpdate.State.Offered -> state.update
        is AppUpdate.State.Downloading -> state.update
        is AppUpdate.State.Installing -> state.update
        is AppUpdate.State.Failed -> state.update
        AppUpdate.State.None -> return
    }
    val s = MainScreenStringFunction(context)
    // Computed once because both the confirm and the dismiss buttons depend on it.
    val stalled = state is AppUpdate.State.Downloading && state.stalled
    AlertDialog(
        onDismissRequest = { if (!update.mandatory) onDismiss() },
        title = { Text(mainScreenString(context, R.string.update_available, AppUpdate.shortName(update.versionName))) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (update.notes.isNotBlank()) Text(update.notes, fontSize = 14.sp)
                when (state) {
                    is AppUpdate.State.Downloading -> {
                        Text(s(if (state.stalled) R.string.update_stalled else R.string.update_downloading, arrayOf()))
                        // A total of zero or less means the size is unknown, so no bar is drawn
                        // and nothing divides by zero; 5_000_000 of 10_000_000 bytes gives 0.5,
                        // and coerceIn caps at 1 if done goes past total.
                        if (state.total > 0L) {
                            LinearProgressIndicator(
                                progress = { (state.done / state.total.toFloat()).coerceIn(0f, 1f) },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                    is AppUpdate.State.Installing -> {
                        Text(s(R.string.update_installing, arrayOf()))
                        // No progress lambda, so the bar runs as indeterminate.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    else -> if (!AppUpdate.canInstall(context)) {
                        // Shown for Offered and Failed when installing isn't allowed yet.
                        Text(s(R.string.update_permission_hint, arrayOf()), fontSize = 13.sp)
                    }
                }
            }
        },
        confirmButton = {
            when {
                // stalled is checked first, so a stalled download gets retry through restart;
                // Downloading that isn't stalled and Installing get no confirm button.
                stalled -> TextButton(onClick = { AppUpdate.restart(context) }, content = updateRetryText(s))
                state is AppUpdate.State.Offered || state is AppUpdate.State.Failed ->
                    TextButton(onClick = { AppUpdate.update(context) }, content = updateNowOrRetryText(s, state))
            }
        },
        dismissButton = {
            Row {
                // The browser route appears only after a failure or a stall.
                if (stalled || state is AppUpdate.State.Failed) {
                    TextButton(onClick = { AppUpdate.openInBrowser(context) }, content = updateBrowserText(s))
                }
                // A mandatory update shows no later button.
                if (!update.mandatory) TextButton(onClick = onDismiss, content = updateLaterText(s))
            }
        },
    )
}
