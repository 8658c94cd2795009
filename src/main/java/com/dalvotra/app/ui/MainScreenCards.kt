/*
 * Cards, dialogs and small state helpers for the main screen's permission, battery and status
 * section. The setters and isForegroundGranted write or read MutableState holders owned by
 * MainScreen, so a call changes what the screen shows on its next recomposition. Both launches of
 * system settings pages sit in runCatching, so a device without the matching page doesn't crash on
 * a tap.
 */
package com.dalvotra.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R

/**
 * `this@PermissionCard` passes the caller's ColumnScope on to the content, so it lays out inside
 * the caller's column.
 */
@Composable
internal fun ColumnScope.PermissionCard(
    showLocationDisclosure: MutableState<Boolean>,
    backgroundLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    foregroundGranted: MutableState<Boolean>,
) {
    with(PermissionsCardContent(showLocationDisclosure, backgroundLauncher, context, foregroundGranted)) { this@PermissionCard.invoke() }
}

internal fun isForegroundGranted(foregroundGranted: State<Boolean>): Boolean = foregroundGranted.value

internal fun setShowLocationDisclosure(flag: MutableState<Boolean>, show: Boolean) { flag.value = show }

internal fun setRebindDialogOpen(flag: MutableState<Boolean>, open: Boolean) { flag.value = open }

/** The system page of this app, where the driver changes its permissions. */
internal fun openAppSettings(context: Context) {
    // A launch that fails, for example because no activity handles the intent, is swallowed with
    // nothing shown. FLAG_ACTIVITY_NEW_TASK lets the start work from a Context that isn't an
    // activity.
    runCatching {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/** Tells why the location is needed before Android asks for it; only [onAccept] leads to the ask. */
@Composable
internal fun LocationDisclosureDialog(context: Context, onAccept: () -> Unit, onDismiss: () -> Unit) {
    // Back, an outside tap and the cancel button all call only onDismiss, so no path other than
    // the accept button leads to the permission request.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(context.s(R.string.location_disclosure_title)) },
        text = { Text(context.s(R.string.location_disclosure_text)) },
        confirmButton = { TextButton(onClick = onAccept) { Text(context.s(R.string.location_disclosure_accept)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(context.s(R.string.trip_cancel)) } },
    )
}

/** The note that location and battery are set so the route is recorded in the background. */
@Composable
internal fun BatteryPrompt(context: Context) {
    Text(context.s(R.string.battery_ok), modifier = Modifier.padding(12.dp), fontSize = 14.sp)
}

/** Asks to let the app run without battery limits, so a phone's power saving doesn't stop tracking. */
@Composable
internal fun BackgroundWorkCard(context: Context) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(context.s(R.string.background_work_title), fontWeight = FontWeight.Bold)
            Text(context.s(R.string.background_work_text), fontSize = 14.sp)
            OutlinedButton(
                onClick = {
                    runCatching {
                        context.startActivity(
                            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }.onFailure { openAppSettings(context) }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = fleetButtonShape,
            ) { Text(context.s(R.string.background_work_button)) }
        }
    }
}

/**
 * Reads the State during composition, so it redraws whenever syncPoints or checkForUpdate write a
 * message; an empty message still takes the padding.
 */
@Composable
internal fun StatusCard(statusMessage: State<String>) {
    Text(statusMessage.value, modifier = Modifier.padding(14.dp), fontSize = 14.sp)
}

@Composable
internal fun RowScope.MainScreenRebindButtonLabel(context: Context) {
    Text(context.s(R.string.access_enter_code))
}
