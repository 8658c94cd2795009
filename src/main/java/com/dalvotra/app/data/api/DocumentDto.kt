/*
 * Document reference by numeric id and kind, with an optional SHA-256 value.
 */
package com.dalvotra.app.data.api

data class DocumentDto(
    val id: Int,
    val kind: String,
    val sha256: String? = null,
)
