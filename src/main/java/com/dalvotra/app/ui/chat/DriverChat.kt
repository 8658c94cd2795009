package com.dalvotra.app.ui.chat

import android.content.Context
import com.dalvotra.app.domain.DriverChatGate
import com.dalvotra.app.ui.staff.ChatCall
import com.dalvotra.app.ui.staff.DriverChatBackend
import com.dalvotra.app.ui.staff.driverChatStore
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Глобальное состояние чата с диспетчером для всего приложения (роль driver).
 *
 * Состояние живёт в singleton'е, а не в Composable.
 */
object DriverChat {

    val state =
        MutableStateFlow<DriverChatGate.State>(DriverChatGate.State.Unknown)

    /** Флаг запроса на открытие чата. */
    val openRequested = MutableStateFlow(false)

    /** Запросить сводку чата с сервера и применить ответ к состоянию. */
    suspend fun refresh(ctx: Context) {
        val answer = when (val r = DriverChatBackend.call(ctx, { it.chatSummary() }, { it })) {
            is ChatCall.Ok -> DriverChatGate.Answer.Open(
                r.value.unread, r.value.media, r.value.limits.voice_sec,
            )
            is ChatCall.Failed -> if (r.closed) DriverChatGate.Answer.Closed
            else DriverChatGate.Answer.Silent
        }
        apply(ctx, answer)
    }

    /** Чистая стейт-машина + сброс чата при закрытии. */
    fun apply(ctx: Context, answer: DriverChatGate.Answer) {
        // The next state is computed before it is assigned, so the check below still compares
        // against the previous state.
        val next = DriverChatGate.next(state.value, answer)
        // Хранилище чата сбрасывается только при переходе в Closed.
        if (next is DriverChatGate.State.Closed && state.value !is DriverChatGate.State.Closed) {
            driverChatStore.reset(ctx)
        }
        // Assigned after the reset call, so collectors see Closed only once the store has been
        // cleared.
        state.value = next
    }

    /** Сдвинуть счётчик непрочитанных внутри открытого состояния. */
    fun unread(n: Int) {
        // Does nothing unless the chat is Open, so a count arriving in any other state is dropped.
        val open = state.value as? DriverChatGate.State.Open ?: return
        state.value = open.copy(unread = n)
    }
}
