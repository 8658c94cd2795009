/*
 * Renders an update card from an AppUpdate.State and picks its body by state: download progress,
 * an install indicator, or an action button. The composable only reads the state and passes button
 * clicks to AppUpdate with the given Context. It keeps no state of its own, so the caller must
 * recompose it with each new state for the card to advance. Offered and Failed share one branch
 * and differ only in the button label and the extra browser link.
 */
package com.dalvotra.app.ui.staff

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.domain.AppUpdate
import com.dalvotra.app.ui.fleetButtonShape

/** In-app update prompt; shows nothing when no update is available. Failures offer the
 * browser as a fallback. */
@Composable
fun StaffUpdateCard(context: Context, state: AppUpdate.State) {
    // Every state except None carries the update, so the version name and notes appear in the
    // header in every phase.
    val update = when (state) {
        is AppUpdate.State.Offered -> state.update
        is AppUpdate.State.Downloading -> state.update
        is AppUpdate.State.Installing -> state.update
        is AppUpdate.State.Failed -> state.update
        // Returning here skips the Card entirely, so None leaves no empty space in the layout.
        AppUpdate.State.None -> return
    }
    // All text on the card uses this one dark color against the light container.
    val ink = Color(0xFF5A4300)
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF4D6)),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.update_available, AppUpdate.shortName(update.versionName)),
                color = ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Blank notes, including whitespace-only ones, add no empty Text line.
            if (update.notes.isNotBlank()) {
                Text(update.notes, color = ink, fontSize = 14.sp)
            }
            when {
                state is AppUpdate.State.Downloading -> {
                    Text(
                        when {
                            // The order matters: stalled wins over waiting, and both win over the
                            // byte count, so a stalled download with a known total still shows the
                            // stalled message.
                            state.stalled -> stringResource(R.string.update_stalled)
                            state.waiting -> stringResource(R.string.update_waiting)
                            // Sizes are whole MiB by integer division. A done of 5,242,880 and a
                            // total of 20,971,520 reads 5 of 20 at 25 percent, and 1.5 MiB shows
                            // as 1. The positive-total check keeps the percent from dividing by
                            // zero.
                            state.total > 0L -> stringResource(
                                R.string.update_progress,
                                state.done / (1024L * 1024L),
                                state.total / (1024L * 1024L),
                                (state.done * 100 / state.total).toInt(),
                            )
                            else -> stringResource(R.string.update_downloading)
                        },
                        color = ink,
                        fontSize = 15.sp,
                    )
                    // A known total gives a determinate bar clamped to 0..1, so a done value above
                    // the total shows a full bar.
                    if (state.total > 0L) {
                        LinearProgressIndicator(
                            progress = { (state.done / state.total.toFloat()).coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else if (!state.stalled) {
                        // Without a total the bar is indeterminate, and a stalled download shows
                        // no bar at all.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    // A stalled download offers the browser and a restart.
                    if (state.stalled) {
                        Button(
                            onClick = { AppUpdate.openInBrowser(context) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(52.dp),
                            shape = fleetButtonShape,
                        ) { Text(stringResource(R.string.update_browser), fontSize = 17.sp) }
                        // The retry here goes through AppUpdate.restart, while the Failed branch
                        // retries through AppUpdate.update.
                        TextButton(onClick = { AppUpdate.restart(context) }) {
                            Text(stringResource(R.string.update_retry))
                        }
                    }
                }
                // The installing state shows only a message and an indeterminate bar, with no
                // buttons.
                state is AppUpdate.State.Installing -> {
                    Text(stringResource(R.string.update_installing), color = ink, fontSize = 15.sp)
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                else -> {
                    Button(
                        onClick = { AppUpdate.update(context) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        shape = fleetButtonShape,
                    ) {
                        // Only the label changes: Failed reads retry and Offered reads update now,
                        // and both call AppUpdate.update.
                        Text(
                            stringResource(
                                if (state is AppUpdate.State.Failed) R.string.update_retry else R.string.update_now,
                            ),
                            fontSize = 17.sp,
                        )
                    }
                    if (state is AppUpdate.State.Failed) {
                        TextButton(onClick = { AppUpdate.openInBrowser(context) }) {
                            Text(stringResource(R.string.update_browser))
                        }
                    }
                    // This is checked on each recomposition, so the hint stays only while
                    // AppUpdate.canInstall returns false.
                    if (!AppUpdate.canInstall(context)) {
                        Text(stringResource(R.string.update_permission_hint), color = ink, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
