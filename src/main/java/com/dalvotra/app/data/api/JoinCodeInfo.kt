/*
 * All fields default: false flags and null error and code.
 */
package com.dalvotra.app.data.api

data class JoinCodeInfo(
    val success: Boolean = false,
    val required: Boolean = false,
    val error: String? = null,
    val code: String? = null
)
