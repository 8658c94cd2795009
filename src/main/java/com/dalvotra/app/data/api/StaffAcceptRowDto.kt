/*
 * Pairs code and status, both empty by default, with an optional imei and tracker_id.
 */
package com.dalvotra.app.data.api

data class StaffAcceptRowDto(
    val code: String = "",
    val imei: String? = null,
    val tracker_id: Long? = null,
    val status: String = "",
)
