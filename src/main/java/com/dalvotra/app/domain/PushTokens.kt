/*
 * Registers the device's Firebase push token with the server. syncIfNeeded fetches the current
 * token on a background IO scope and calls send only when it differs from the cached token or the
 * last send was at least a day ago. send posts the token and, on success, stores the token and
 * send time in SharedPreferences for the next comparison. Both methods do nothing until
 * DeviceTokenStore returns a device token.
 */
package com.dalvotra.app.domain

import android.content.Context
import android.util.Log
import com.dalvotra.app.data.api.DeviceTokenStore
import com.dalvotra.app.data.api.PushTokenDto
import com.dalvotra.app.data.api.RetrofitClient
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Регистрация FCM-токена на сервере.
 */
object PushTokens {
    private const val TAG = "FleetPush"
    private const val PREFS = "push_token"
    /**
     * SupervisorJob keeps one failed launch from cancelling the shared scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Тихая синхронизация токена: берём свежий токен у Firebase и шлём
     * на сервер ТОЛЬКО если он изменился или давно не отправлялся.
     */
    fun syncIfNeeded(context: Context) {
        val app = context.applicationContext
        // Без сохранённого токена устройства ничего не шлём.
        if (DeviceTokenStore.get(app) == null) return
        scope.launch {
            val token = runCatching { FirebaseMessaging.getInstance().token.await() }
                .onFailure { Log.i(TAG, "Firebase недоступен: ${it.message}") }
                .getOrNull() ?: return@launch
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val cached = prefs.getString("token", null)
            val sentAt = prefs.getLong("sent_at", 0L)
            // sentAt defaults to 0 when nothing was sent, so stale is true; a send 25 hours ago is
            // also stale.
            val stale = System.currentTimeMillis() - sentAt >= TimeUnit.DAYS.toMillis(1)
            if (token != cached || stale) send(app, token)
        }
    }

    /** Шлёт токен на сервер. */
    fun send(context: Context, token: String) {
        val app = context.applicationContext
        if (DeviceTokenStore.get(app) == null) return
        scope.launch {
            runCatching {
                RetrofitClient.init(app)
                val resp = RetrofitClient.apiService.registerPushToken(PushTokenDto(token))
                // A failed response keeps the old cache, so the next sync tries again.
                if (resp.isSuccessful) {
                    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString("token", token)
                        .putLong("sent_at", System.currentTimeMillis())
                        .apply()
                }
            }.onFailure { Log.w(TAG, "токен не отправлен", it) }
        }
    }
}
