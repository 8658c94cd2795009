package com.dalvotra.app.ui.staff

import com.dalvotra.app.domain.StaffHome

/** What the full-screen map shows: [truck] in the middle, [peers] around it, drawn for [direction]. */
data class TruckMapRequest(
    val truck: MapTruck,
    val peers: List<MapTruck>,
    val direction: StaffHome.Direction,
)
