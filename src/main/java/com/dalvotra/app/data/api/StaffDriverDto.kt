/*
 * Carries a driver's optional name and phones, which default to an empty list.
 */
package com.dalvotra.app.data.api

data class StaffDriverDto(
    val name: String? = null,
    val phones: List<StaffPhoneDto> = emptyList()
)
