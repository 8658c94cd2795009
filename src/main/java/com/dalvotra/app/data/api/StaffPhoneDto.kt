/*
 * Carries an optional country and phone, each null when absent.
 */
package com.dalvotra.app.data.api

data class StaffPhoneDto(
    val country: String? = null,
    val phone: String? = null,
)
