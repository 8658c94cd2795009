package com.dalvotra.app.data.api

/**
 * headers may be null rather than empty; check it before iterating.
 */
data class StaffChatUploadDto(
    val id: Long = 0,
    val url: String = "",
    // Headers to send with the upload request.
    val headers: Map<String, String>? = null,
)
