/*
 * Staff lookup result; every property defaults to false or null, so absent values read as unset.
 */
package com.dalvotra.app.data.api

data class StaffLookupDto(
    val success: Boolean = false,
    val found: Boolean = false,
    val tracker: StaffTrackerDto? = null,
    val code: String? = null,
    val can_create: Boolean = false,
    val ulugchat: Boolean = false,
    val dest_kind: String? = null,
)
