/*
 * Holds a warehouse id and name, zero and empty by default, plus an optional kind.
 */
package com.dalvotra.app.data.api

data class StaffWarehouseDto(
    val id: Int = 0,
    val name: String = "",
    val kind: String? = null
)
