/*
 * Carries a driver's registration: identity and document details, phones, and optional device
 * status and join code; four fields default to null and may be left out at construction.
 */
package com.dalvotra.app.data.api

data class RegisterDriverRequest(
    val device_id: String,
    val surname: String,
    val given_names: String,
    val language: String,
    val doc_kind: String,
    val doc_number: String?,
    val doc_country: String?,
    val doc_expires_on: String?,
    val personal_number: String?,
    val license_categories: String? = null,
    val birth_date: String?,
    val sex: String?,
    val filled_from: String,
    val edited_by_driver: Boolean,
    val phones: List<PhoneDto>,
    val occurred_at: String? = null,
    val device: DeviceStatusDto? = null,
    val join_code: String? = null
)
