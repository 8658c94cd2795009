package com.dalvotra.app.ui.staff

/**
 * Callbacks a truck row hands to its container: [openMap] opens the map for a
 * [TruckMapRequest], [call] calls the given [MapTruck].
 */
class TruckActions(
    val openMap: (TruckMapRequest) -> Unit,
    val call: (MapTruck) -> Unit,
)
