/*
 * Shows a language chooser: a text button opens an alert dialog that lists every entry of
 * AppLanguages.ALL as a full-width button. The entry equal to AppLanguages.current() is a filled
 * button with a check mark that only closes the dialog, while the others are outlined and report
 * their code through onPick. LanguageButton keeps the dialog's visibility in saveable state and
 * hides it before forwarding and applying a picked code.
 */
package com.dalvotra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R

@Composable
fun LanguageDialog(onPick: (String) -> Unit, onDismiss: () -> Unit) {
    // Strings are read through this Context, so they use that context's current resources rather
    // than the picked language.
    val context = LocalContext.current
    // Read on each composition and compared with every entry's code to decide which one is
    // highlighted.
    val current = AppLanguages.current()

    // The empty confirmButton leaves no confirm action, so the dialog is used only through its
    // list entries and the back button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(context.getString(R.string.reg_choose_language)) },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(context.getString(R.string.reg_back)) }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each entry is destructured into the code passed to onPick and the name shown on
                // the button.
                AppLanguages.ALL.forEach { (code, name) ->
                    val isCurrent = code == current
                    // Both button styles share this label, so they differ only in style and the
                    // check mark shown for the current entry.
                    val content: @Composable () -> Unit = {
                        if (isCurrent) {
                            // A null contentDescription makes the check mark decorative for
                            // accessibility services.
                            Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                        }
                        Text(name, fontSize = 17.sp)
                    }
                    // Tapping the active language only dismisses, so choosing it again never calls
                    // onPick.
                    if (isCurrent) {
                        Button(
                            onClick = onDismiss,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp),
                            shape = fleetButtonShape,
                        ) { content() }
                    } else {
                        OutlinedButton(
                            onClick = { onPick(code) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp),
                            shape = fleetButtonShape,
                        ) { content() }
                    }
                }
            }
        },
    )
}

/**
 * Text button that opens a dialog where the user can pick a language.
 * Picking a language closes the dialog, calls [onPick] and then applies
 * the language via AppLanguages.apply().
 *
 * @param onPick optional extra hook for callers; defaults to doing nothing.
 */
@Composable
fun LanguageButton(onPick: (String) -> Unit = {}) {
    // rememberSaveable keeps the dialog open across activity recreation, such as a rotation.
    var showDialog by rememberSaveable { mutableStateOf(false) }
    TextButton(onClick = { showDialog = true }) { languageButtonLabel() }
    if (showDialog) {
        // Outside taps, the system back gesture and the back button all go through onDismiss,
        // which only hides the dialog.
        LanguageDialog(
            onPick = { code ->
                showDialog = false
                onPick(code)
                AppLanguages.apply(code)
            },
            onDismiss = { showDialog = false },
        )
    }
}
