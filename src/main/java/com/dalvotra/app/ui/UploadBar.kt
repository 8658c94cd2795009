/*
 * Draws an upload progress card and exposes device connectivity as Compose state. UploadBar shows
 * a determinate, animated bar with a percentage when given a fraction, and an indeterminate bar
 * when it is not. The paused flag only changes colours. rememberOnline starts from a one-off query
 * and registers a default-network callback that writes into the same State, which it unregisters
 * when it leaves composition.
 */
package com.dalvotra.app.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Tarjeta con barra de progreso; sin [fraction] la barra es indeterminada. */
@Composable
fun UploadBar(
    title: String,
    fraction: Float?,
    modifier: Modifier = Modifier,
    paused: Boolean = false,
    note: String? = null,
) {
    val scheme = MaterialTheme.colorScheme
    // The container colour is the only place where the paused flag affects a determinate bar.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (paused) scheme.surfaceVariant else scheme.primaryContainer,
        ),
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // weight(1f) lets the bar take whatever width the percentage text leaves in the
                // row.
                val barMod = Modifier
                    .weight(1f)
                    .height(14.dp)
                    .clip(RoundedCornerShape(7.dp))
                if (fraction != null) {
                    // Only the bar is animated, so the bar glides toward the new value while the
                    // percentage jumps to it at once.
                    val animated by animateFloatAsState(targetValue = fraction, label = "upload")
                    LinearProgressIndicator(
                        progress = animated,
                        modifier = barMod,
                        color = scheme.primary,
                        trackColor = scheme.surface,
                        strokeCap = StrokeCap.Round,
                    )
                    // toInt truncates, so 0.456 becomes 45.6 and then shows as 45%.
                    Text(
                        "${(fraction * 100).toInt()}%",
                        fontWeight = FontWeight.Bold,
                        fontSize = 20.sp,
                    )
                } else {
                    // With no fraction, a paused state dims the moving bar to the outline colour.
                    LinearProgressIndicator(
                        modifier = barMod,
                        color = if (paused) scheme.outline else scheme.primary,
                        trackColor = scheme.surface,
                        strokeCap = StrokeCap.Round,
                    )
                }
            }
            // The note line is omitted entirely when note is null.
            note?.let {
                Text(it, color = scheme.onSurfaceVariant, fontSize = 11.sp)
            }
        }
    }
}

// Any failure while querying the connection counts as online.
private fun isOnline(context: Context): Boolean = runCatching {
    val cm = context.getSystemService(ConnectivityManager::class.java)
    // If the active network or its capabilities are null, the comparison with true yields false,
    // so the result is offline.
    cm!!.getNetworkCapabilities(cm.activeNetwork)
        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}.getOrDefault(true)

@Composable
fun rememberOnline(context: Context): State<Boolean> {
    // remember runs the first query only once, and callbacks update this same object afterwards.
    val status = remember { mutableStateOf(isOnline(context)) }
    // The Unit key registers the callback once per composition entry, and onDispose removes it.
    DisposableEffect(Unit) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val cb = object : ConnectivityManager.NetworkCallback() {
            // Any available default network counts as online, without checking its capabilities.
            override fun onAvailable(network: Network) { status.value = true }
            // Losing one network may leave another active, so this queries the state again rather
            // than assuming offline.
            override fun onLost(network: Network) { status.value = isOnline(context) }
        }
        // Registration failures are swallowed, and the flag records whether there is anything to
        // unregister.
        val registered = runCatching { cm!!.registerDefaultNetworkCallback(cb) }.isSuccess
        onDispose {
            // Unregistering happens only after a successful registration, and errors from it are
            // ignored.
            if (registered) runCatching { cm!!.unregisterNetworkCallback(cb) }
        }
    }
    return status
}
