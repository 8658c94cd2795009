/*
 * Returns a per-device key, taken from private shared preferences or, if missing or rejected by
 * StaffDevice.valid, built by StaffDevice.keyFrom from 32 SecureRandom bytes and saved there; the
 * result is kept in memory and access is synchronized.
 */
package com.dalvotra.app.data.api

import android.content.Context
import com.dalvotra.app.domain.StaffDevice
import java.security.SecureRandom

/**
 * Ключ устройства. Генерируется один раз (если сохранённого нет или он некорректен)
 * и хранится в обычном SharedPreferences.
 */
object StaffDeviceKey {

    private const val PREFS = "fleet_staff_device"
    private const val KEY = "device_key"

    @Volatile private var cached: String? = null

    @Synchronized
    fun get(context: Context): String {
        cached?.let { return it }
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY, null)
        if (StaffDevice.valid(existing)) {
            cached = existing!!
            return existing
        }
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val fresh = StaffDevice.keyFrom(bytes)
        // commit() writes synchronously, so the new key is stored before being cached and
        // returned.
        prefs.edit().putString(KEY, fresh).commit()
        cached = fresh
        return fresh
    }
}
