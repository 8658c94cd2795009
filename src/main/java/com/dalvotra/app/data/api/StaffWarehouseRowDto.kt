/*
 * Holds one warehouse row: integer counts default to zero, norm_days to null, and the truck list
 * to empty.
 */
package com.dalvotra.app.data.api

data class StaffWarehouseRowDto(
    val wh: String? = null,
    val city: String? = null,
    val total: Int = 0,
    val transit: Int = 0,
    val near: Int = 0,
    val ulc: Int = 0,
    val nosig: Int = 0,
    val norm_days: Double? = null,
    val list: List<StaffTruckDto> = emptyList(),
)
