package com.dalvotra.app.domain

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Запомненный факт запроса на удаление аккаунта — время запроса строкой.
 * Переживает экраны и перезапуск процесса.
 */
object AccountDeletionMemo {

    private const val PREFS = "account_deletion"
    private const val KEY = "requested_at"

    /**
     * Stays null until the first load reads the prefs.
     */
    private val state = MutableStateFlow<String?>(null)

    @Volatile
    private var loaded = false

    /** Поток запомненного времени запроса; при первом вызове читает хранилище. */
    fun observe(context: Context): StateFlow<String?> {
        load(context)
        return state
    }

    // Чтение из SharedPreferences — один раз на процесс.
    private fun load(context: Context) {
        if (loaded) return
        // The flag is volatile but not locked. Concurrent first calls may both read the prefs, and
        // both write the same normalized value.
        loaded = true
        state.value = normalize(
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, null),
        )
    }

    /** Обрезает пробелы; пустая строка → null. */
    fun normalize(at: String?): String? = at?.trim()?.ifEmpty { null }

    /** Был ли запрошен удаление аккаунта: есть непустое время запроса. */
    fun accountDeleted(requestedAt: String?): Boolean = normalize(requestedAt) != null

    /** Запомнить время запроса (null — забыть) и сохранить в SharedPreferences. */
    fun remember(context: Context, at: String?) {
        // Load first so the comparison uses the stored value. Otherwise forgetting (null) before
        // any load would be skipped while the prefs still hold a time.
        load(context)
        val normalized = normalize(at)
        // Values equal after normalizing skip the write. For example, " 10:00 " after "10:00"
        // writes nothing.
        if (normalized == state.value) return
        state.value = normalized
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().apply {
                // Null removes the key rather than storing an empty string.
                if (normalized == null) remove(KEY) else putString(KEY, normalized)
            }.apply()
    }
}
