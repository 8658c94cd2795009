package com.dalvotra.app.data.api

data class StaffLinkedByDto(
    val kind: String? = null,
    val name: String? = null,
    val at: String? = null
)
