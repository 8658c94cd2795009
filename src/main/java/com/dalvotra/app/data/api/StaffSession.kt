package com.dalvotra.app.data.api

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The staff login session, persisted in its own prefs file.
 */
object StaffSession {
    private const val PREFS = "fleet_staff"
    private const val KEY_TOKEN = "token"
    private const val KEY_NAME = "name"
    private const val KEY_ROLE = "role"

    data class State(val token: String, val name: String, val role: String)

    private val flow = MutableStateFlow<State?>(null)

    @Volatile
    private var loaded = false

    /**
     * Set to ask the navigation layer to show the staff login screen.
     */
    val loginRequested = MutableStateFlow(false)

    fun observe(context: Context): StateFlow<State?> {
        load(context)
        return flow
    }

    /**
     * Returns the current staff token, or null if none is stored.
     */
    fun token(context: Context): String? {
        load(context)
        return flow.value?.token
    }

    @Synchronized
    private fun load(context: Context) {
        // Prefs are read once per process. After that the flow alone holds the session, even if
        // the file changes.
        if (loaded) return
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val t = p.getString(KEY_TOKEN, null)
        // A missing or blank token means logged out. Name and role fall back to empty strings only
        // when a token exists.
        flow.value = if (t.isNullOrBlank()) null else State(
            token = t,
            name = p.getString(KEY_NAME, "") ?: "",
            role = p.getString(KEY_ROLE, "") ?: ""
        )
        loaded = true
    }

    @Synchronized
    fun save(context: Context, token: String, name: String, role: String) {
        // Marked as loaded first so a later lazy load never replaces this
        // in-memory login with what was read from prefs.
        loaded = true
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_NAME, name)
            .putString(KEY_ROLE, role)
            .apply()
        flow.value = State(token = token, name = name, role = role)
    }

    /**
     * Clears the session only if [token] is still the current session's token,
     * so a request started with an older token can't log out a newer session.
     */
    @Synchronized
    fun clearIfCurrent(context: Context, token: String?) {
        // Loads first so the comparison sees the stored token rather than the initial null.
        load(context)
        if (token == null) return
        if (flow.value?.token == token) clear(context)
    }

    @Synchronized
    fun clear(context: Context) {
        // Marked loaded so a later lazy load never restores the cleared login from prefs.
        loaded = true
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
        flow.value = null
    }
}
