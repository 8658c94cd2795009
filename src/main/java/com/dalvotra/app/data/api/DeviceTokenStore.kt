/*
 * Holds the device's API token in a volatile in-memory cache backed by private SharedPreferences.
 * save and clear update both the cache and preferences, while get reads memory first and fills the
 * cache from preferences on a miss.
 */
package com.dalvotra.app.data.api

import android.content.Context

/** API-токен устройства: кешируется в памяти и хранится в SharedPreferences. */
object DeviceTokenStore {
    private const val PREFS = "fleet_device"
    private const val KEY = "device_token"

    @Volatile
    private var cached: String? = null

    fun save(context: Context, token: String) {
        cached = token
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, token)
            .apply()
    }

    fun get(context: Context): String? {
        // A cache hit returns without disk access, but a null cache rereads preferences on every
        // call.
        cached?.let { return it }
        val value = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)
        cached = value
        return value
    }

    fun clear(context: Context) {
        cached = null
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY)
            .apply()
    }
}
