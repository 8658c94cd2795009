/*
 * Describes one feed entry with its HTML body; key, kind and html default to empty strings.
 */
package com.dalvotra.app.data.api

data class StaffFeedItemDto(
    val key: String = "",
    val kind: String = "",
    val at: String? = null,
    val plate: String? = null,
    val zone_name: String? = null,
    val html: String = "",
    val unread: Boolean = false
)
