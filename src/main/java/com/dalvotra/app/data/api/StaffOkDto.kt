/*
 * Holds one success flag, which stays false unless set.
 */
package com.dalvotra.app.data.api

data class StaffOkDto(
    val success: Boolean = false
)
