/*
 * Wraps one feed page: success flag, unread count, timestamps, a more flag and entries.
 */
package com.dalvotra.app.data.api

data class StaffFeedDto(
    val success: Boolean = false,
    val unread: Int = 0,
    val seen_at: String? = null,
    val snapshot_at: String? = null,
    val more: Boolean = false,
    val items: List<StaffFeedItemDto> = emptyList()
)
