/*
 * Receives FCM token updates and messages for both drivers and dispatchers. A new token is passed
 * to both the driver and the staff registration paths. Each message is routed by its "kind" data
 * field: the dispatcher departure kind is shown at once on the calling thread, while every other
 * kind starts a background refresh of chat, registration status or trips. Refresh failures are
 * only logged.
 */
package com.dalvotra.app.service

import android.util.Log
import com.dalvotra.app.domain.PushTokens
import com.dalvotra.app.domain.Repository
import com.dalvotra.app.domain.TripRepository
import com.dalvotra.app.ui.chat.DriverChat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Приём push-уведомлений (FCM).
 *
 * Push — это сигнал: по его виду телефон сам обновляет нужные данные.
 */
class FleetMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed refresh from cancelling later launches in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Токен выдан (или обновлён) — отдаём его дальше.
     */
    override fun onNewToken(token: String) {
        // Водитель и диспетчер — один токен, два канала (см. StaffPush).
        PushTokens.send(applicationContext, token)
        StaffPush.send(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A missing kind becomes an empty string and so falls through to the trip refresh.
        val kind = message.data["kind"].orEmpty()
        Log.i(TAG, "push: $kind")
        if (kind == StaffPush.KIND_MONO_DEPART) {
            // Диспетчеру, а не водителю — другой путь (см. StaffPush).
            StaffPush.show(
                applicationContext,
                message.data["trip_id"],
                message.notification?.title,
                message.notification?.body,
            )
            return
        }
        // The refresh is launched rather than awaited, so onMessageReceived returns before the
        // data is updated.
        scope.launch {
            runCatching {
                // Only "chat" and the five registration kinds are named; every other kind,
                // including unknown ones, refreshes trips.
                when (kind) {
                    "chat" -> DriverChat.refresh(applicationContext)
                    "suspended", "rejected", "hired",
                    "dismissed", "vehicle",
                    -> Repository(applicationContext).refreshRegistrationStatus("push")
                    else -> TripRepository(applicationContext).refresh()
                }
            }.onFailure { t ->
                Log.w(TAG, "push: обновление не удалось", t)
            }
        }
    }

    private companion object {
        const val TAG = "FleetPush"
    }
}
