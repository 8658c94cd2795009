/*
 * Dispatcher contact details, with every field optional and null by default.
 */
package com.dalvotra.app.data.api

data class DispatcherDto(
    val phone: String? = null,
    val telegram: String? = null,
    val telegram_url: String? = null,
)
