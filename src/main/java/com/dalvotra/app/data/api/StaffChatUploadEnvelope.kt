/*
 * Upload reply with a success flag plus nullable upload and message, both defaulting to null.
 */
package com.dalvotra.app.data.api

data class StaffChatUploadEnvelope(
    val success: Boolean = false,
    val upload: StaffChatUploadDto? = null,
    val message: StaffChatMessageDto? = null,
)
