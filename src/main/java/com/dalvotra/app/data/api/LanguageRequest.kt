/*
 * Holds a single required language string with no default value.
 */
package com.dalvotra.app.data.api

data class LanguageRequest(val language: String)
