package com.dalvotra.app.service

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffClient
import com.dalvotra.app.data.api.StaffResult
import com.dalvotra.app.data.api.StaffSession
import com.dalvotra.app.ui.MainActivity
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Staff push: token registration and the local notification channel.
 */
object StaffPush {
    /**
     * Importance is fixed when the channel is first created; later builds with this id only update
     * the name.
     */
    const val CHANNEL_ID = "staff_events"

    const val KIND_MONO_DEPART = "mono_depart"

    private const val TAG = "FleetPush"
    private const val PREFS = "staff_push"

    /** How long after the last send the token is re-sent without a change. */
    private const val DAY_MS = 24 * 60 * 60 * 1000L

    /**
     * SupervisorJob keeps one failed send from cancelling the other launched jobs; work runs off
     * the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun ensureChannel(context: Context) {
        val mgr = NotificationManagerCompat.from(context)
        mgr.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(context.getString(R.string.staff_push_channel))
                .build(),
        )
    }

    /**
     * Sends the Firebase token to the server when the token or the staff
     * session changed, or [DAY_MS] has passed since the last send.
     * Does nothing without a staff session.
     */
    fun syncIfNeeded(context: Context) {
        // The coroutine can outlive the caller, so only the application context is kept.
        val app = context.applicationContext
        val session = StaffSession.token(app) ?: return
        ensureChannel(app)
        scope.launch {
            // Firebase may be missing or fail; then only log it.
            val token = runCatching { FirebaseMessaging.getInstance().token.await() }
                .onFailure { Log.i(TAG, "Firebase недоступен: ${it.message}") }
                .getOrNull() ?: return@launch
            // With nothing stored, the key is null and never matches, so the first sync always
            // sends.
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (needsSend(prefs.getString("sent", null),
                    prefs.getLong("sent_at", 0L), token,
                    session, System.currentTimeMillis())) send(app, token)
        }
    }

    fun send(context: Context, token: String) {
        val app = context.applicationContext
        // The session is read again here; the stored key pairs the token with this session, not
        // the one seen by syncIfNeeded.
        val session = StaffSession.token(app) ?: return
        scope.launch {
            val r = StaffClient.call(app) {
                pushToken(mapOf("token" to token, "platform" to "android"))
            }
            // The key and time are stored only on success, so a failed send is retried on the next
            // sync.
            if (r is StaffResult.Ok<*>) {
                app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("sent", sentKey(token, session))
                    .putLong("sent_at", System.currentTimeMillis())
                    .apply()
            } else Log.w(TAG, "токен сотрудника не отправлен: $r")
        }
    }

    /** Resend when the token or the session changed, a day has passed,
     *  or the clock went back before the last send. */
    internal fun needsSend(sentKey: String?, sentAt: Long, token: String,
                           session: String, now: Long): Boolean =
        sentKey != sentKey(token, session) || now - sentAt >= DAY_MS || now < sentAt

    /**
     * Only hashes of the token and session are stored. Either value changing alters the key.
     */
    internal fun sentKey(token: String, session: String): String =
        "${token.hashCode()}:${session.hashCode()}"

    /** Shows a staff event notification; does nothing without a title
     *  or when notifications are disabled. */
    fun show(context: Context, tripId: String?, title: String?, text: String?) {
        if (title.isNullOrBlank()) return
        ensureChannel(context)
        val mgr = NotificationManagerCompat.from(context)
        // Notifications are disabled: nothing to show.
        if (!mgr.areNotificationsEnabled()) return
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
        // PendingIntent. Main and launcher bring the existing task forward like a launcher tap.
        val open = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(open)
        if (!text.isNullOrBlank()) {
            n.setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        }
        // notify can throw SecurityException when posting is not permitted; it is logged, not
        // rethrown.
        try {
            // The id comes from the trip number, so events for one trip
            // replace each other.
            mgr.notify(notificationId(tripId), n.build())
        } catch (e: SecurityException) {
            Log.w(TAG, "уведомление не показано", e)
        }
    }

    /**
     * Trip "12345" gives 3000 + 345 = 3345; null or non-numeric gives 3000; "-5" gives 2995. Trips
     * sharing the last three digits share an id.
     */
    internal fun notificationId(tripId: String?): Int {
        val number = tripId?.toLongOrNull() ?: 0L
        return 3000 + (number % 1000).toInt()
    }
}
