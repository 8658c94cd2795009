/*
 * Describes one room: id, title, unread count and an optional last entry.
 */
package com.dalvotra.app.data.api

data class StaffChatRoomDto(
    val id: Int = 0,
    val title: String = "",
    val unread: Int = 0,
    val last: StaffChatLastDto? = null,
)
