package com.dalvotra.app.data.api

/**
 * Request body marking everything up to [until] as seen.
 */
data class StaffSeenRequest(val until: String)
