package com.dalvotra.app.domain

/**
 * Видимость чата с диспетчером на главном экране.
 *
 * Чистая функция от результата запроса: состояние меняется только по
 * ответу сервера, без побочных эффектов.
 */
object DriverChatGate {

    /** Состояние чата. */
    sealed interface State {
        /** Ответа ещё не было — ждём, а не прячем. */
        data object Unknown : State

        /** Чат недоступен. */
        data object Closed : State

        /**
         * Чат доступен.
         * [media]/[voiceSec] бейдж не использует.
         */
        data class Open(
            val unread: Int,
            val media: Boolean,
            val voiceSec: Int,
        ) : State
    }

    /**
     * Результат одного цикла опроса. «Нет вестей» отличается от «чат закрыт»,
     * чтобы кратковременная потеря связи не прятала чат.
     */
    sealed interface Answer {
        /** Ответа нет — состояние не меняем. */
        data object Silent : Answer

        /** Чат закрыт. */
        data object Closed : Answer

        /** Чат открыт. */
        data class Open(val unread: Int, val media: Boolean, val voiceSec: Int) : Answer
    }

    /** Следующее состояние по прошлому и свежему ответу. */
    fun next(prev: State, answer: Answer): State = when (answer) {
        is Answer.Open -> State.Open(answer.unread, media = answer.media, voiceSec = answer.voiceSec)
        is Answer.Closed -> State.Closed
        is Answer.Silent -> prev
    }

    /** Водителю доставки чат не открывается; остальным — пока он не закрыт. */
    fun opensChat(state: State, deliveryDriver: Boolean): Boolean =
        !deliveryDriver && state !is State.Closed

    /** Бейдж на кнопке: только настоящее непрочитанное. */
    fun badge(state: State): String? {
        // Unknown and Closed show no badge, and media and voiceSec play no part here.
        val unread = (state as? State.Open)?.unread ?: return null
        // Zero or a negative count gives no badge. 5 gives "5" and 150 gives "99+", so the label
        // is at most three characters.
        return if (unread > 0) if (unread > 99) "99+" else "$unread" else null
    }
}
