/*
 * Holds the dashboard tab and the host that lets truck rows open a map or a call sheet.
 * StaffDashboardTab fetches the dashboard through StaffClient on each refreshKey and picks which
 * cards to show from the direction. TruckMapHost keeps the map request and the truck to call as
 * its own state and exposes setters for them through a TruckActions passed to its content, so rows
 * deep in the dashboard can open overlays drawn at this level.
 */
package com.dalvotra.app.ui.staff

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffClient
import com.dalvotra.app.data.api.StaffDashboardBody
import com.dalvotra.app.data.api.StaffResult
import com.dalvotra.app.domain.StaffHome

/**
 * Dashboard tab: loads the dashboard on every [refreshKey] and shows the card of [direction]:
 * the route board, the China lane, or the mono lane with the own trucks.
 */
@Composable
internal fun StaffDashboardTab(context: Context, direction: StaffHome.Direction, refreshKey: Int, actions: TruckActions) {
    var body by remember { mutableStateOf<StaffDashboardBody?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(refreshKey) {
        // An Ok result with a null dashboard becomes an empty StaffDashboardBody, so the cards
        // render instead of staying on loading. Any non-Ok result sets the error text from
        // staffMessage and keeps the previous body.
        when (val r = StaffClient.call(context) { dashboard() }) {
            is StaffResult.Ok -> { body = r.value.dashboard ?: StaffDashboardBody(); error = null }
            else -> error = staffMessage(context, r)
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        val b = body
        when {
            // With no body yet, the loading text shows only when there is no error, so a failed
            // first load shows the error alone.
            b == null -> if (error == null) Text(stringResource(R.string.staff_loading))
            // The route board card appears only when the body carries one. If it is null, this
            // direction shows nothing.
            direction == StaffHome.Direction.INTERNATIONAL -> b.route_board?.let { RouteBoardCard(it, actions) }
            direction == StaffHome.Direction.DOMESTIC -> ChinaLaneCard(b.to_ulc, actions)
            // MONO shows its own China lane data under the mono title, followed by the own-trucks
            // card. The else branch, which covers MONO_ROUTE, shows only the own-trucks card.
            direction == StaffHome.Direction.MONO -> {
                ChinaLaneCard(b.to_ulc_mono, actions, title = R.string.staff_cn_title_mono, mono = true)
                OwnTrucksCard(b, direction, actions)
            }
            else -> OwnTrucksCard(b, direction, actions)
        }
    }
}

/**
 * Gives [content] the [TruckActions] of its truck rows: the full-screen map opens over it and the
 * call sheet over both.
 */
@Composable
fun TruckMapHost(content: @Composable (TruckActions) -> Unit) {
    // When both values are null, nothing is drawn over the content.
    var mapRequest by remember { mutableStateOf<TruckMapRequest?>(null) }
    var callTruck by remember { mutableStateOf<MapTruck?>(null) }
    // The actions are remembered once, so their lambdas keep the same identity across
    // recompositions. They only write the two state values above.
    val actions = remember { TruckActions(openMap = { mapRequest = it }, call = { callTruck = it }) }
    Box(Modifier.fillMaxSize()) {
        content(actions)
        // The map is composed after the content in the Box, so it draws on top. Its call button
        // sets callTruck and leaves the map open.
        mapRequest?.let { StaffTruckMap(it, onCall = { t -> callTruck = t }, onClose = { mapRequest = null }) }
    }
    // Dismissing the sheet clears only callTruck, so an open map stays underneath.
    callTruck?.let { CallSheet(it) { callTruck = null } }
}
