/*
 * Data holder for one chat message, either text or voice.
 */
package com.dalvotra.app.data.api

/**
 * kind defaults to "text", and duration_s, url and text are nullable, so a message need only fill
 * the fields its kind uses.
 */
data class StaffChatMessageDto(
    val id: Long = 0,
    val user_name: String? = null,
    val mine: Boolean = false,
    val kind: String = "text",
    val text: String? = null,
    /** Длительность голосовой записи (секунды). */
    val duration_s: Int? = null,
    val url: String? = null,
    val at: String? = null,
    val login: String? = null,
    val author: String? = null,
)
