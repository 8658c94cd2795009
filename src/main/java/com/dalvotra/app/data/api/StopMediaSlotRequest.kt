/*
 * Kind and a Long size are required, while duration_s and client_id default to null.
 */
package com.dalvotra.app.data.api

data class StopMediaSlotRequest(
    val kind: String,
    val size: Long,
    val duration_s: Int? = null,
    val client_id: String? = null,
)
