package com.dalvotra.app.data.api

/**
 * Снимок устройства и фоновых разрешений.
 */
data class DeviceStatusDto(
    val platform: String = "android",
    val os_version: String,
    val sdk_int: Int,
    val manufacturer: String,
    val model: String,
    val app_version: String,
    val app_build: Int,
    val perm_location: String,
    val perm_background_location: Boolean,
    val perm_notifications: Boolean,
    val perm_camera: Boolean,
    val location_enabled: Boolean,
    val battery_unrestricted: Boolean,
    val battery_level: Int? = null,
    val battery_charging: Boolean? = null,
)
