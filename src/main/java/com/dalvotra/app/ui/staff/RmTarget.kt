package com.dalvotra.app.ui.staff

/**
 * A SIM the operator has pulled.
 *
 * [imei] identifies the device; [plate] is display only. [onVehicle] is true
 * when it was found mounted on a vehicle.
 */
data class RmTarget(val id: Long, val imei: String, val plate: String?, val onVehicle: Boolean)
