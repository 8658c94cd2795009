/*
 * Wraps one chat message together with a success flag.
 */
package com.dalvotra.app.data.api

/**
 * message may be null, and success defaults to false.
 */
data class StaffChatMessageEnvelope(
    val success: Boolean = false,
    val message: StaffChatMessageDto? = null,
)
