package com.dalvotra.app.data.api

/** Последнее событие чата водителя для списка. */
data class StaffDriverChatLastDto(
    val id: Long = 0,
    val kind: String = "",
    val at: String? = null,
    val author: String? = null,
    val login: String? = null,
    val text: String? = null,
)
