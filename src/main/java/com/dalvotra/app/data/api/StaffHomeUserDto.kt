package com.dalvotra.app.data.api

data class StaffHomeUserDto(
    val id: Int = 0,
    val full_name: String? = null,
    val role_name: String? = null,
    val lang: String? = null,
    val warehouses: List<StaffWarehouseDto> = emptyList()
)
