package com.dalvotra.app.ui.staff

/** Sohbet çağrısının sonucu: başarıda değer, hatada gösterilecek mesaj ve [Failed.closed] bayrağı. */
sealed interface ChatCall<out T> {
    data class Ok<T>(val value: T) : ChatCall<T>
    /**
     * closed defaults to false, so plain failures need not set it.
     */
    data class Failed(val message: String, val closed: Boolean = false) : ChatCall<Nothing>
}
