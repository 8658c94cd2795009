/*
 * Pieces of the diagnostics card and the two suspend actions behind its sync and update checks.
 * DiagnosticsCard hands all the screen's shared MutableState holders to a content object and draws
 * it inside the caller's column. syncPoints and checkForUpdate write their results back into those
 * same holders, so the main screen redraws once a call returns. Both actions are suspend functions
 * and must be launched from a coroutine, such as the scope passed to the card.
 */
package com.dalvotra.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.domain.AppUpdate
import com.dalvotra.app.domain.Repository
import kotlinx.coroutines.CoroutineScope

/**
 * Adds no state of its own: it builds the content from the states it receives and invokes it with
 * this ColumnScope as receiver, so the content lays out in the caller's column.
 */
@Composable
internal fun ColumnScope.DiagnosticsCard(
    diag: Repository.Diagnostics,
    context: Context,
    scope: CoroutineScope,
    backgroundGranted: MutableState<Boolean>,
    repository: Repository,
    statusMessage: MutableState<String>,
    diagnostics: MutableState<Repository.Diagnostics?>,
    updateDialogOpen: MutableState<Boolean>,
) = MainScreenDiagnosticsContent(
    diag, context, scope, backgroundGranted, repository, statusMessage, diagnostics, updateDialogOpen,
).invoke(this)

/** One check of the diagnostics: its name and [onText] or [offText], green or red. */
@Composable
internal fun DiagRow(label: String, ok: Boolean, onText: String, offText: String) {
    // SpaceBetween across the full width puts the check's name at the left edge and its result at
    // the right edge.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontSize = 13.sp)
        // The single flag picks both the text and the color, so the wording and the color always
        // agree.
        Text(
            if (ok) onText else offText,
            color = if (ok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Each of these labels draws one localized string; the RowScope receiver lets it be used only as a
 * button's row content.
 */
@Composable
internal fun RowScope.CaptureButtonLabel(context: Context) {
    Text(context.s(R.string.diag_capture_now))
}

@Composable
internal fun RowScope.SyncButtonLabel(context: Context) {
    Text(context.s(R.string.diag_sync))
}

@Composable
internal fun RowScope.UpdateButtonLabel(context: Context) {
    Text(context.s(R.string.update_check))
}

/** Sends the saved points now, says how it went and reads the counts again. */
internal suspend fun syncPoints(
    repository: Repository,
    context: Context,
    statusMessage: MutableState<String>,
    diagnosticsState: MutableState<Repository.Diagnostics?>,
) {
    // syncLocations runs first, and its Boolean result picks the done or failed message.
    statusMessage.value = mainScreenString(context, if (repository.syncLocations()) R.string.sync_done else R.string.sync_failed)
    // The counts are read only after the sync has returned, including after a failed one, so they
    // show what is still waiting.
    diagnosticsState.value = repository.getDiagnostics()
}

/** Asks the server for a newer build: one opens the update dialog, otherwise the status says why not. */
internal suspend fun checkForUpdate(
    context: Context,
    updateDialogOpen: MutableState<Boolean>,
    statusMessage: MutableState<String>,
) {
    // check gives a nullable Boolean: true means a newer build, false means none, and null means
    // the check itself failed; the when handles all three.
    when (AppUpdate.check(context)) {
        true -> {
            // Clears any earlier message so an old failure text doesn't stay under the open
            // dialog.
            statusMessage.value = ""
            updateDialogOpen.value = true
        }
        false -> statusMessage.value = mainScreenString(context, R.string.update_none)
        null -> statusMessage.value = mainScreenString(context, R.string.update_check_failed)
    }
}
