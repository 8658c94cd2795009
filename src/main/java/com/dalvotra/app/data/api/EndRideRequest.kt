/*
 * Holds a single end_location string, which has no default.
 */
package com.dalvotra.app.data.api

data class EndRideRequest(val end_location: String)
