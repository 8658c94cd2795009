/*
 * Stop report payload in which only reason is required; time, position, comment and client
 * metadata may stay null.
 */
package com.dalvotra.app.data.api

data class StopReportRequest(
    val occurred_at: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val reason: String,
    val comment: String? = null,
    val client: ClientMeta? = null
)
