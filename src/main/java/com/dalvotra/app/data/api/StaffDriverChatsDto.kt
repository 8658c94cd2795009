package com.dalvotra.app.data.api

/** Список чатов с водителями + лимиты. */
data class StaffDriverChatsDto(
    val success: Boolean = false,
    val chats: List<StaffDriverChatDto> = emptyList(),
    val unread: Int = 0,
    val media: Boolean = false,
    val limits: StaffChatLimitsDto = StaffChatLimitsDto(),
)
