/*
 * Holds a success flag and an optional URL, defaulting to false and null.
 */
package com.dalvotra.app.data.api

data class StaffChatUrlDto(
    val success: Boolean = false,
    val url: String? = null,
)
