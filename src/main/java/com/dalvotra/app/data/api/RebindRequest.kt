package com.dalvotra.app.data.api

/**
 * status is the device snapshot; null when it could not be collected.
 */
data class RebindRequest(
    val device_id: String,
    val login_code: String,
    val status: DeviceStatusDto? = null,
)
