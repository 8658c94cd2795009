/*
 * Keeps the tracked ride id and its interval in private shared preferences so they outlive the
 * process; save writes both in one edit, clear removes both, and the readers give null or the
 * caller's fallback when nothing is stored.
 */
package com.dalvotra.app.service

import android.content.Context
import android.content.SharedPreferences

object TrackingPrefs {
    private const val PREFS = "fleet_tracking"
    private const val KEY_RIDE = "ride_id"
    private const val KEY_INTERVAL = "interval_ms"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun save(context: Context, rideId: Int, intervalMs: Long) {
        prefs(context).edit()
            .putInt(KEY_RIDE, rideId)
            .putLong(KEY_INTERVAL, intervalMs)
            .apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_RIDE).remove(KEY_INTERVAL).apply()
    }

    fun rideId(context: Context): Int? {
        val value = prefs(context).getInt(KEY_RIDE, -1)
        // -1 is the marker for no ride, so a ride id of -1 that was saved reads back as null.
        return if (value == -1) null else value
    }

    fun intervalMs(context: Context, fallback: Long): Long =
        prefs(context).getLong(KEY_INTERVAL, fallback)
}
