package com.dalvotra.app.ui.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.domain.RouteBoard

/** Content of one truck card: header, note, driver, address and the
 *  peers/route chips. All data and map state arrive as parameters; [international] marks the own
 *  route's truck. */
@Composable
internal fun StaffTruckMapCard(
    truck: MapTruck,
    peers: List<MapTruck>,
    international: Boolean,
    onCall: (MapTruck) -> Unit,
    address: PlaceState,
    peersOn: Boolean,
    onToggleOthers: () -> Unit,
    onFit: (String) -> Unit,
) {
            Column(
                Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(truck.plate, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                    // loaded / empty only — no neutral tag
                    when (truck.load?.let { RouteBoard.load(it) }) {
                        // A null load skips RouteBoard.load and falls to else, as does any other
                        // Load value, so no pill is drawn.
                        RouteBoard.Load.LOADED -> LoadPill(stringResource(R.string.staff_map_loaded), LoadedColor)
                        RouteBoard.Load.EMPTY -> LoadPill(stringResource(R.string.staff_map_empty), EmptyColor)
                        else -> {}
                    }
                    // The weighted spacer pushes the call button to the row's end, whatever the
                    // plate width.
                    Spacer(Modifier.weight(1f))
                    CallButton(truck, onCall)
                }
                // A note of only whitespace counts as blank and is not shown.
                if (truck.note.isNotBlank()) {
                    // the note at full weight
                    Text(truck.note, fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurface)
                }
                // driver name, only shown when there is a name AND a phone to call
                val driverName = truck.driver?.name?.takeIf { it.isNotBlank() && truck.phones().isNotEmpty() }
                if (driverName != null) {
                    Text(stringResource(R.string.staff_map_driver, driverName),
                        fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // address — muted, smaller; a blank line while it is still loading
                address.let { addr ->
                    if (addr !is PlaceState.None) {
                        // Any state other than None or Found prints a single space, so the address
                        // line keeps its height while loading. None drops the line entirely.
                        Text((addr as? PlaceState.Found)?.text ?: " ", fontSize = 12.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // map chips: the peers toggle (when there are peers) and the route
                // chip for the own truck, or the warehouse chip for anyone else
                if (peers.isNotEmpty() || international) {
                    // This row appears only when there are peers or the truck is the own one.
                    // Another truck with no peers therefore gets no warehouse chip.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
                        if (peers.isNotEmpty()) {
                            // Both chips take weight 1f, so with peers they split the row in half.
                            // Without peers, the action chip fills it.
                            MapChoice(stringResource(R.string.staff_map_peers),
                                peersOn,
                                modifier = Modifier.weight(1f),
                                onClick = onToggleOthers)
                        }
                        // action chip with a static label
                        MapChoice(stringResource(if (international) R.string.staff_map_route else R.string.staff_map_warehouse),
                            on = false,
                            modifier = Modifier.weight(1f),
                            onClick = {
                                // the warehouse view needs the peer pins, so turn them on
                                if (!international && !peersOn) {
                                    // onToggleOthers sets keepView before changing peersOn. The
                                    // fit request below bumps its counter, so tapping again with
                                    // the same mode still yields a new pair, e.g. (3, "peers")
                                    // becomes (4, "peers").
                                    onToggleOthers()
                                }
                                onFit(if (international) "line" else "peers")
                            })
                    }
                }
            }
}
