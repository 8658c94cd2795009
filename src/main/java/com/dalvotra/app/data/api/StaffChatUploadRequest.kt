package com.dalvotra.app.data.api

// ── Attachments ──

data class StaffChatUploadRequest(
    val kind: String,
    val mime: String,
    val size: Long,
    val duration_s: Int? = null, // duration, seconds
    val client_id: String,
)
