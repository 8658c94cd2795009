package com.dalvotra.app.data.api

/**
 * The code as the driver typed it; the server checks it against the current join code.
 */
data class JoinCodeRequest(val code: String)
