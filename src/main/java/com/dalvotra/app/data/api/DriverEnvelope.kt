/*
 * Wraps a success flag with optional driver, dispatcher, device token and error details.
 */
package com.dalvotra.app.data.api

data class DriverEnvelope(
    val success: Boolean,
    val driver: DriverDto? = null,
    val dispatcher: DispatcherDto? = null,
    val device_token: String? = null,
    val error: String? = null,
    val code: String? = null,
    val reason: String? = null
)
