/*
 * Keeps a single registration code in a private preferences file; get returns null when it is
 * missing or blank, save trims surrounding whitespace, and clear removes it.
 */
package com.dalvotra.app.domain

import android.content.Context
import android.content.SharedPreferences

/** Локальное хранилище кода регистрации водителя. */
object JoinCodeStore {

    private const val KEY = "join_code"
    private const val PREFS = "registration_join"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A stored blank reads as null, so save of "  " stores "" and get then returns null.
     */
    fun get(context: Context): String? =
        prefs(context).getString(KEY, null)?.takeIf { it.isNotBlank() }

    fun save(context: Context, code: String) {
        prefs(context).edit().putString(KEY, code.trim()).apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY).apply()
    }
}
