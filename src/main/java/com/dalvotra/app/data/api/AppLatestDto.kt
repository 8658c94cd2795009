package com.dalvotra.app.data.api

// Latest published app build; every field may be absent.
data class AppLatestDto(
    val available: Boolean? = null,
    val version_code: Int? = null,
    val version_name: String? = null,
    val notes: String? = null,
    val mandatory: Boolean? = null,
    val size: Long? = null,
    val url: String? = null,
    val quiet: Boolean? = null,
)
