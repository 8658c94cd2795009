/*
 * Shows a dialog where the user types a rebind code and submits it through the repository. Input
 * is reduced to digits and hyphens and capped at RebindCodeFormat.MAX_LENGTH, and the confirm
 * button is enabled only when RebindCodeFormat.matches accepts the code and no request is running.
 * Confirming sets busy, calls repository.rebind in a coroutine and maps the result: Bound goes to
 * onBound, while Rejected or Offline shows an error under the field. While busy is true, the
 * dialog cannot be dismissed.
 */
package com.dalvotra.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.domain.Repository
import kotlinx.coroutines.launch

/**
 * Masked rebind-code entry dialog.
 */
@Composable
fun RebindDialog(
    repository: Repository,
    s: (Int) -> String,
    onDismiss: () -> Unit,
    onBound: (status: String) -> Unit,
) {
    // Starts empty. It only ever holds the filtered text from onValueChange.
    var code by remember { mutableStateOf("") }
    // Null means no error. It is set by a Rejected or Offline result and cleared by any edit, and
    // it drives both isError and the message line below.
    var errorText by remember { mutableStateOf<String?>(null) }
    // True while rebind is running. It disables both buttons and turns a back press or outside tap
    // into a no-op.
    var busy by remember { mutableStateOf(false) }
    // Bound to this composition, so a rebind still running when the dialog leaves composition is
    // cancelled.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(s(R.string.access_enter_code)) },
        text = {
            Column {
                Text(s(R.string.access_code_hint), fontSize = 14.sp)
                // The Number keyboard is only a hint, and the filter does the enforcing. For
                // example, pasting "12a-3" stores "12-3".
                OutlinedTextField(
                    value = code,
                    onValueChange = { v ->
                        // Digits and hyphen only, capped at 24 characters.
                        code = v.filter { it.isDigit() || it == '-' }.take(RebindCodeFormat.MAX_LENGTH)
                        errorText = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    isError = errorText != null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // Rendered only while errorText is non-null.
                errorText?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = RebindCodeFormat.matches(code) && !busy,
                onClick = {
                    busy = true
                    scope.launch {
                        when (val res = repository.rebind(code)) {
                            is Repository.RebindResult.Bound -> onBound(res.status)
                            is Repository.RebindResult.Rejected -> errorText = res.reason
                            // Offline shows a localized string looked up through s, while Rejected
                            // shows the repository's reason text as given.
                            Repository.RebindResult.Offline -> errorText = s(R.string.reg_net_soft)
                        }
                        // Runs after the Bound branch as well, re-enabling the buttons.
                        busy = false
                    }
                },
            ) { Text(s(R.string.access_bind)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text(s(R.string.trip_cancel)) }
        },
    )
}
