package com.dalvotra.app.domain

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Which work line this driver is in — read once, asked many times.
 *
 * The driver app serves two lines: carriage trips, and delivery. The
 * separation is an INTERFACE rule, not an auth one — we simply do not
 * show the delivery screens to a trips driver.
 *
 * This is the ONE place that decides it.
 */
object WorkLine {
    const val TRIPS = "trips"
    const val DELIVERY = "delivery"

    private const val PREFS = "work_line"
    private const val KEY = "line"

    private val state = MutableStateFlow(TRIPS)

    @Volatile
    private var loaded = false

    /**
     * The line as a live fact. [TRIPS] until a line has been stored by
     * [remember].
     */
    fun observe(context: Context): StateFlow<String> {
        load(context)
        return state
    }

    fun isDelivery(context: Context): Boolean {
        load(context)
        return state.value == DELIVERY
    }

    /** Takes a raw field from the server. Unknown line = trips; we do not
     *  invent delivery. */
    fun normalize(line: String?): String = if (line == DELIVERY) DELIVERY else TRIPS

    /** The whole rule in one line, for surfaces and entry points alike. */
    fun showsDelivery(line: String): Boolean = line == DELIVERY

    /** Remember what the server said. No-op on the same value. */
    fun remember(context: Context, line: String?) {
        // Null or an unknown line becomes TRIPS, so this call also moves a delivery driver back to
        // trips.
        val value = normalize(line)
        load(context)
        // Loaded first, so an unchanged stored value is not written again.
        if (state.value == value) return
        state.value = value
        // Applied asynchronously after the in-memory state has already changed.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, value).apply()
    }

    private fun load(context: Context) {
        if (loaded) return
        // Once this flag is set, later calls skip the preferences read.
        loaded = true
        val saved = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, TRIPS) ?: TRIPS
        // Only remember writes this key, and it stores normalized values.
        state.value = saved
    }
}
