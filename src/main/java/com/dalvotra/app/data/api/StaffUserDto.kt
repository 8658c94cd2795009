/*
 * Holds a user id, zero by default, with optional name, role and language.
 */
package com.dalvotra.app.data.api

data class StaffUserDto(
    val id: Int = 0,
    val full_name: String? = null,
    val role_name: String? = null,
    val lang: String? = null
)
