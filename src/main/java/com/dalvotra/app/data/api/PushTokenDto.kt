package com.dalvotra.app.data.api

/**
 * The device's push token; the device itself is known from the Bearer token.
 */
data class PushTokenDto(val token: String)
