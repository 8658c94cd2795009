/*
 * Carries an error reply's fields, all nullable and defaulting to null, including candidate
 * matches.
 */
package com.dalvotra.app.data.api

data class StaffErrorDto(
    val error: String? = null,
    val code: String? = null,
    val plate: String? = null,
    val imei: String? = null,
    val retry_after: Int? = null,
    val candidates: List<StaffCandidateDto>? = null
)
