/*
 * Holds two numeric limits for chat input.
 */
package com.dalvotra.app.data.api

/**
 * The defaults are 2000 for text and 180 for voice_sec.
 */
data class StaffChatLimitsDto(
    val text: Int = 2000,
    val voice_sec: Int = 180,
)
