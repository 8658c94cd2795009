/*
 * Wraps a stop's integer id, its only field, which has no default.
 */
package com.dalvotra.app.data.api

data class StopDto(
    val id: Int,
)
