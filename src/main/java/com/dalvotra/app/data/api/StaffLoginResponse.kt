/*
 * Holds the staff login result: a success flag, a token and a user.
 */
package com.dalvotra.app.data.api

/**
 * token and user are nullable and default to null.
 */
data class StaffLoginResponse(
    val success: Boolean = false,
    val token: String?   = null,
    val user: StaffUserDto? = null,
)
