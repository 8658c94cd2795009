package com.dalvotra.app.domain

/**
 * Состояние доступа к трекингу по ответу сервера.
 *
 * Разводим две ситуации:
 *  - [TokenLost] (401) — сессия кончилась → нужен вход;
 *  - [Dismissed] (403 code=dismissed) — доступ отозван, причина из тела.
 */
sealed class AccessState {
    /** Сервер принял токен и дал трекингу идти. Пустое хранилище тоже сюда. */
    data object Ok : AccessState()

    /** Начальное состояние, пока сохранённое не прочитано. Не сохраняется. */
    data object Unknown : AccessState()

    /** Токен потерян (401) — нужно заново войти. */
    data object TokenLost : AccessState()

    /** Доступ отозван администратором (403 code=dismissed). [reason] — из тела. */
    data class Dismissed(val reason: String?) : AccessState()

    companion object {
        /**
         * Сопоставление ответа сервера с состоянием. null = ответ не про
         * доступ (прочие коды) — состояние не трогаем.
         */
        fun from(httpCode: Int, bodyCode: String?, reason: String? = null): AccessState? = when {
            // 401 wins whatever the body code is.
            httpCode == 401 -> TokenLost
            // A 403 with any other body code returns null and leaves the state unchanged.
            httpCode == 403 && bodyCode == "dismissed" -> Dismissed(reason)
            // Any 2xx reopens access. For example, a 204 after Dismissed gives Ok.
            httpCode in 200..299 -> Ok
            else -> null
        }
    }
}
