/*
 * Holds a success flag and unread count, defaulting to false and 0.
 */
package com.dalvotra.app.data.api

data class StaffChatReadDto(
    val success: Boolean = false,
    val unread: Int = 0,
)
