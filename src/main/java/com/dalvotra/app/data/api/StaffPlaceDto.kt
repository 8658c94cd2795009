/*
 * Holds a success flag, defaulting to false, plus nullable address and lang.
 */
package com.dalvotra.app.data.api

data class StaffPlaceDto(
    val success: Boolean = false,
    val address: String? = null,
    val lang: String? = null,
)
