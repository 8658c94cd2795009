/*
 * Groups an attempt count with app version and network strings.
 */
package com.dalvotra.app.data.api

data class ClientMeta(
    val attempt: Int,
    val app_version: String,
    val net: String,
)
