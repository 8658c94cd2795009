/*
 * Carries a required success flag and an optional error message, null by default.
 */
package com.dalvotra.app.data.api

data class SimpleResponse(val success: Boolean, val error: String? = null)
