package com.dalvotra.app.data.api

// ── Staff chat messages ──

data class StaffChatMessagesDto(
    val success: Boolean = false,
    val more: Boolean = false,
    val messages: List<StaffChatMessageDto> = emptyList(),
)
