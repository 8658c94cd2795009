/*
 * Stores the access state as a kind string plus an optional reason in a dedicated preferences
 * file. When load finds no kind, it returns null, meaning nothing has been saved yet.
 */
package com.dalvotra.app.domain

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists [AccessStore] state in its own plain SharedPreferences file.
 */
internal class PrefsAccessStore(context: Context) : AccessStore {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("fleet_access", Context.MODE_PRIVATE)

    override fun load(): AccessState? =
        when (prefs.getString(KEY_KIND, null)) {
            null -> null
            KIND_TOKEN_LOST -> AccessState.TokenLost
            KIND_DISMISSED -> AccessState.Dismissed(prefs.getString(KEY_REASON, null))
            else -> AccessState.Ok // includes KIND_OK explicitly, and any unknown kind degrades to allowed
        }

    override fun save(state: AccessState) {
        val kind = when (state) {
            is AccessState.TokenLost -> KIND_TOKEN_LOST
            is AccessState.Dismissed -> KIND_DISMISSED
            else -> KIND_OK
        }
        prefs.edit()
            .putString(KEY_KIND, kind)
            .putString(KEY_REASON, (state as? AccessState.Dismissed)?.reason)
            .apply()
    }

    companion object {
        /**
         * These strings are stored on disk. Renaming KEY_KIND makes saved state load as null, and
         * renaming a kind value makes it load as Ok.
         */
        private const val KEY_KIND = "kind"
        private const val KEY_REASON = "reason"
        private const val KIND_OK = "ok"
        private const val KIND_TOKEN_LOST = "token_lost"
        private const val KIND_DISMISSED = "dismissed"
    }
}
