/*
 * Chat summary whose fields all have defaults: unsuccessful, zero unread, no media, default
 * limits.
 */
package com.dalvotra.app.data.api

data class DriverChatSummaryDto(
    val success: Boolean = false,
    val unread: Int = 0,
    val media: Boolean = false,
    val limits: StaffChatLimitsDto = StaffChatLimitsDto(),
)
