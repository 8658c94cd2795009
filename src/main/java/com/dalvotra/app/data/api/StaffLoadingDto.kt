/*
 * Holds one staff loading row: vehicle, warehouse, scan mode, document count, status, overdue flag
 * and an optional linked tracker.
 */
package com.dalvotra.app.data.api

/**
 * Every property has a default, so status is "none" and overdue is false when not supplied.
 */
data class StaffLoadingDto(
    val vehicle_id: Long?      = null,
    val plate: String?         = null,
    val warehouse_id: Int?     = null,
    val warehouse: String?     = null,
    val scan_mode: Boolean     = false,
    val docs: Int              = 0,
    val loaded_at: String?     = null,
    val status: String         = "none",
    val tracker: StaffLoadingTrackerDto? = null,
    val onec_tracker_imei: String? = null,
    val overdue: Boolean       = false,
)
