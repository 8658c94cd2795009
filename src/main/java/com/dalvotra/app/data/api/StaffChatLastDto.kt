/*
 * Data holder for a short summary of one chat entry.
 */
package com.dalvotra.app.data.api

/**
 * Only id and kind are non-null; at, user and text may be null.
 */
data class StaffChatLastDto(
    val id: Long = 0,
    val kind: String = "",
    val at: String? = null,
    val user: String? = null,
    val text: String? = null,
)
