package com.dalvotra.app.data.api

/**
 * DTO de subida de medios: URL de destino, método HTTP y cabeceras opcionales.
 */
data class StopMediaUploadDto(
    val url: String,
    val method: String? = null,
    val headers: Map<String, String>? = null
)
