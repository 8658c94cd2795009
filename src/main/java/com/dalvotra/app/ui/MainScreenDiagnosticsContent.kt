/*
 * Renders a diagnostics panel in Compose: location-provider and permission flags, the latest fix
 * held in TrackingState, database point counts, and buttons to capture, sync and check for
 * updates. The class is built with a Diagnostics snapshot and several shared MutableState holders,
 * and invoking it reads them together with TrackingState's fields. Button handlers write back into
 * statusMessage, diagnosticsState and updateDialogOpen. Sync and the update check run as
 * coroutines in the supplied scope, so the click handler returns at once.
 */
package com.dalvotra.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.BuildConfig
import com.dalvotra.app.R
import com.dalvotra.app.domain.Repository
import com.dalvotra.app.service.LocationTrackingService
import com.dalvotra.app.service.TrackingState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The diagnostics snapshot is fixed for this instance, while backgroundGranted is read through
 * .value inside the composable, so a change to that state alone recomposes the permission row.
 */
internal class MainScreenDiagnosticsContent(
    private val diagnostics: Repository.Diagnostics,
    private val context: Context,
    private val scope: CoroutineScope,
    private val backgroundGranted: androidx.compose.runtime.MutableState<Boolean>,
    private val repository: Repository,
    private val statusMessage: androidx.compose.runtime.MutableState<String>,
    private val diagnosticsState: androidx.compose.runtime.MutableState<Repository.Diagnostics?>,
    private val updateDialogOpen: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    operator fun invoke(columnScope: androidx.compose.foundation.layout.ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // SpaceBetween keeps the title at the left edge and the version label at the right
            // edge of the full-width row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(text = mainScreenString(context, R.string.diagnostics), fontWeight = FontWeight.Bold)
                // The version is the build's own (BuildConfig), not read from the installed package.
                Text(
                    text = mainScreenString(context, R.string.version_label, BuildConfig.VERSION_NAME),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }

            DiagRow(
                mainScreenString(context, R.string.diag_play_services),
                diagnostics.playServicesOk,
                mainScreenString(context, R.string.diag_present),
                mainScreenString(context, R.string.diag_absent_china)
            )
            DiagRow(mainScreenString(context, R.string.diag_gps_receiver), diagnostics.gpsProviderEnabled, mainScreenString(context, R.string.diag_on_m), mainScreenString(context, R.string.diag_off_caps))
            DiagRow(mainScreenString(context, R.string.diag_network_location), diagnostics.networkProviderEnabled, mainScreenString(context, R.string.diag_on_f), mainScreenString(context, R.string.diag_off_f))
            // Background permission comes from the shared backgroundGranted state, not from the
            // Diagnostics snapshot used by the rows above.
            DiagRow(
                mainScreenString(context, R.string.diag_bg_permission), backgroundGranted.value,
                mainScreenString(context, R.string.diag_granted), mainScreenString(context, R.string.diag_not_granted_caps)
            )

            Spacer(Modifier.height(6.dp))
            Text(mainScreenString(context, R.string.diag_receiver_section), fontWeight = FontWeight.Bold, fontSize = 13.sp)
            // Copying to a local lets the null check smart-cast. A non-null latitude alone decides
            // whether the fix branch is shown; longitude is not checked separately.
            val fixLat = TrackingState.lastFixLat
            if (fixLat != null) {
                // Five decimals, formatted with the default locale's decimal separator, e.g.
                // 55.1234567 becomes "55.12346".
                Text(
                    text = mainScreenString(context, 
                        R.string.diag_signal_ok,
                        String.format("%.5f, %.5f", fixLat, TrackingState.lastFixLon)
                    ),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 13.sp
                )
                // Missing source or accuracy shows "?". Accuracy is truncated, not rounded, so
                // 12.8 becomes "12".
                Text(
                    text = mainScreenString(context, 
                        R.string.diag_source,
                        TrackingState.lastFixSource ?: "?",
                        TrackingState.lastFixAccuracy?.toInt()?.toString() ?: "?"
                    ),
                    fontSize = 13.sp
                )
            } else {
                // Seconds spent waiting for a fix since tracking started
                val waitingSec = TrackingState.trackingStartedAt
                    ?.let { (System.currentTimeMillis() - it) / 1000 }
                // With no fix, a known start time yields the waiting message, e.g. a start 95,900
                // ms ago gives 95 seconds by integer division. A null start time yields the
                // tracking-off message instead.
                Text(
                    text = if (waitingSec != null) {
                        mainScreenString(context, R.string.diag_no_satellites, waitingSec.toString())
                    } else {
                        mainScreenString(context, R.string.diag_tracking_off)
                    },
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp
                )
            }
            // The last-capture line appears only when a result string is present.
            TrackingState.lastCaptureResult?.let {
                Text(mainScreenString(context, R.string.diag_last_capture, it), fontSize = 13.sp)
            }

            Spacer(Modifier.height(6.dp))
            Text(mainScreenString(context, R.string.diag_db_section), fontWeight = FontWeight.Bold, fontSize = 13.sp)
            Text(mainScreenString(context, R.string.diag_points_saved, diagnostics.totalPoints.toString()), fontSize = 13.sp)
            Text(mainScreenString(context, R.string.diag_points_unsent, diagnostics.unsyncedPoints.toString()), fontSize = 13.sp)
            // The last-saved line depends on lastLatitude being non-null. If lastTimestamp is null
            // it falls back to epoch 0. The pattern omits the year, and a new formatter is built
            // on each composition.
            diagnostics.lastLatitude?.let {
                val fmt = SimpleDateFormat("dd.MM HH:mm:ss", Locale.getDefault())
                Text(
                    text = mainScreenString(context, R.string.diag_last_saved, fmt.format(Date(diagnostics.lastTimestamp ?: 0L))),
                    fontSize = 13.sp
                )
            }

            Row(verticalAlignment = Alignment.Top) {
                // captureNow is called directly on the click, and the status only reports that a
                // capture was requested, not that a fix arrived.
                TextButton(onClick = {
                    LocationTrackingService.captureNow(context)
                    statusMessage.value = mainScreenString(context, R.string.capture_requested)
                }) { CaptureButtonLabel(context) }
                // No status is set before launching here; statusMessage and diagnosticsState are
                // handed to syncPoints along with the repository.
                TextButton(onClick = {
                    scope.launch { syncPoints(repository, context, statusMessage, diagnosticsState) }
                }) { SyncButtonLabel(context) }
            }

            // The checking message is set before the coroutine starts, so it shows while
            // checkForUpdate runs and can later change the message or open the update dialog
            // through the passed states.
            TextButton(onClick = {
                statusMessage.value = mainScreenString(context, R.string.update_checking)
                scope.launch { checkForUpdate(context, updateDialogOpen, statusMessage) }
            }) { UpdateButtonLabel(context) }
        }
    }
}
