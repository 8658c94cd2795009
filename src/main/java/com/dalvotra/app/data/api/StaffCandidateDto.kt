/*
 * Plain data holder for one candidate record, keyed by id and imei.
 */
package com.dalvotra.app.data.api

/**
 * Only plate and warehouse may be null.
 */
data class StaffCandidateDto(
    val id: Long = 0,
    val imei: String = "",
    val plate: String? = null,
    val warehouse: String? = null,
)
