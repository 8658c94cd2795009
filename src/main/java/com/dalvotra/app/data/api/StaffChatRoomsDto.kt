/*
 * Bundles a room list, total unread count, media flag and limits, each given a default.
 */
package com.dalvotra.app.data.api

data class StaffChatRoomsDto(
    val success: Boolean = false,
    val rooms: List<StaffChatRoomDto> = emptyList(),
    val unread: Int = 0,
    val media: Boolean = false,
    val limits: StaffChatLimitsDto = StaffChatLimitsDto(),
)
