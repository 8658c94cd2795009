package com.dalvotra.app.ui.trip

import android.content.Context
import android.location.Location
import android.location.LocationManager

/** The newest position the system's providers hold, or null (no grant, no provider). */
fun lastKnown(context: Context): Location? = runCatching {
    val manager = context.getSystemService(LocationManager::class.java)!!
    listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .mapNotNull { manager.getLastKnownLocation(it) }
        .maxByOrNull { it.time }
}.getOrNull()
