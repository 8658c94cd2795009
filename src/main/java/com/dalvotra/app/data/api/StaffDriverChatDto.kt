package com.dalvotra.app.data.api

/** Сводка чата водителя для списка. */
data class StaffDriverChatDto(
    val chat_id: Int? = null,
    val driver_id: Long? = null,
    val driver_name: String? = null,
    val plate: String? = null,
    val is_demo: Boolean = false,
    val deleted: Boolean = false,
    val open: Boolean = false,
    val unread: Int = 0,
    val last: StaffDriverChatLastDto? = null,
    val phones: List<String> = emptyList(),
)
