package com.dalvotra.app.ui.staff

import android.content.Context

import com.dalvotra.app.data.api.StaffClient
import com.dalvotra.app.data.api.StaffSession

/** Выход из кабинета: просим сервер завершить сессию, затем очищаем чаты
 *  и локальную сессию. Сетевой ошибкой выход не блокируем — локальная
 *  сессия всё равно уходит. */
internal suspend fun staffProfileLogout(context: Context) {
    // The result is ignored, so a refused or failed logout still clears everything locally.
    StaffClient.call(context, false) { logout() }
    staffChatStore.reset(context)
    staffDriverChatStore.reset(context)
    StaffSession.clear(context)
}
