/*
 * Carries a list of codes plus an optional warehouse_id, null by default.
 */
package com.dalvotra.app.data.api

data class StaffAcceptRequest(
    val codes: List<String>,
    val warehouse_id: Int? = null,
)
