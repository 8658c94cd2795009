package com.dalvotra.app.data.api

/** Ответ сервера с одним чатом водителя. */
data class StaffDriverChatEnvelope(
    val success: Boolean = false,
    val chat: StaffDriverChatDto? = null,
)
