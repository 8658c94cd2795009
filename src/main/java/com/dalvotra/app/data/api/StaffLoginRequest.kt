/*
 * Carries the credentials and device details sent for staff login.
 */
package com.dalvotra.app.data.api

/**
 * Only login and password are required, and device_platform defaults to "android".
 */
data class StaffLoginRequest(
    val login: String,
    val password: String,
    val device_key: String? = null,
    val device_platform: String = "android",
    val device_name: String? = null,
    val app_version: String? = null,
)
