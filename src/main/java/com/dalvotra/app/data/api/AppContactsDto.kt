package com.dalvotra.app.data.api

// Contact card returned by the app contacts endpoint.
data class AppContactsDto(
    val success: Boolean? = null,
    val dispatcher: DispatcherDto? = null,
)
