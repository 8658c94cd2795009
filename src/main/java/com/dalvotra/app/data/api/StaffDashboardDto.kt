package com.dalvotra.app.data.api

/**
 * Ответ сервера со сводкой для персонала.
 */
data class StaffDashboardDto(
    val success: Boolean = false,
    val dashboard: StaffDashboardBody? = null,
)
