/*
 * Identifies one stop media item by a required integer id, with optional status text.
 */
package com.dalvotra.app.data.api

data class StopMediaDto(
    val id: Int,
    val status: String? = null,
)
