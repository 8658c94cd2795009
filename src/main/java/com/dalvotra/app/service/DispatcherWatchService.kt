/*
 * A foreground service keeps a wait loop running until a deadline and stops itself when the loop
 * ends, fails or the system times it out. Each start command first promotes the service to the
 * foreground, then computes the deadline from the saved value, the current time and whether the
 * start came from start(), and persists it. Only one loop coroutine runs at a time. Later start
 * commands only refresh the shared deadline, which the running loop reads through a lambda.
 * Cancelling the scope in onDestroy ends any loop still running.
 */
package com.dalvotra.app.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.dalvotra.app.R
import com.dalvotra.app.domain.WatchPlan
import com.dalvotra.app.ui.MainActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Служба переднего плана, которая ждёт начала отслеживания до заданного срока.
 */
class DispatcherWatchService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. IO runs the blocking wait
     * off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null

    /**
     * Written on the main thread in onStartCommand and read by the loop on an IO thread, so the
     * volatile write is what lets a running loop see a new deadline.
     */
    @Volatile
    private var until: Long = 0L

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground must succeed before anything else, because a started foreground service
        // that never calls it is killed by the system.
        if (!goForeground()) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Срок хранится в настройках, чтобы перезапуск службы системой не начинал окно заново.
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // A stored 0 means no deadline was ever saved, so it becomes null rather than a deadline
        // in the past.
        val saved = prefs.getLong(KEY_UNTIL, 0L).takeIf { it > 0L }
        // True only for intents built by start(). A sticky restart by the system delivers a null
        // intent, so the result is false.
        val fromScreen = intent?.getBooleanExtra(EXTRA_FROM_SCREEN, false) == true
        until = WatchPlan.deadline(saved, now, fromScreen)
        prefs.edit().putLong(KEY_UNTIL, until).apply()

        // Repeated start commands must not launch a second loop. They only update until above.
        if (loop?.isActive != true) {
            loop = scope.launch {
                showLocalized()
                try {
                    // The lambdas are re-evaluated by the callee, so it sees deadline changes and
                    // the tracking start without being restarted.
                    DispatcherWatch.run(
                        context = this@DispatcherWatchService,
                        until = { until },
                        handOver = { TrackingState.trackingStartedAt != null },
                    )
                } catch (e: CancellationException) {
                    // Kotlin's coroutine CancellationException is this same Java type. Rethrowing
                    // it lets cancellation finish the coroutine instead of being logged as a
                    // failure.
                    throw e
                } catch (e: Exception) {
                    // Отмену пробрасываем дальше, прочие ошибки только логируем.
                    Log.w(TAG, "Ожидание прервано", e)
                }
                // Reached after a normal return or a logged error, but not after cancellation.
                finish()
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is why
        // the deadline is read back from preferences.
        return START_STICKY
    }

    /**
     * Система исчерпала отведённое службе переднего плана время.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.i(TAG, "Исчерпан суточный лимит dataSync")
        // The loop is cancelled first, so it cannot call finish a second time after the service
        // has already stopped.
        loop?.cancel()
        finish()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun finish() {
        // stopForeground is wrapped in runCatching so that a failure there cannot prevent
        // stopSelf.
        runCatching { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) }
        stopSelf()
    }

    private fun goForeground(): Boolean = try {
        // Foreground service types exist only from API 29. Passing 0 on older versions leaves the
        // type unset.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        } else {
            0
        }
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(this), type)
        true
    } catch (e: Exception) {
        // На Android 12+ запуск из фона может бросить исключение; тогда служба просто останавливается.
        Log.w(TAG, "Служба ожидания не вышла на передний план", e)
        false
    }

    private suspend fun showLocalized() {
        runCatching {
            val manager = NotificationManagerCompat.from(this)
            // Without notification permission, notify would post nothing. The check skips the
            // rebuild entirely in that case.
            if (manager.areNotificationsEnabled()) {
                // Перерисовать уведомление с текстами из локализованного контекста.
                manager.notify(NOTIFICATION_ID, notification(EventNotifications.localized(this@DispatcherWatchService)))
            }
        }
    }

    /**
     * Из [context] берутся только строки, остальное строится от самой службы.
     */
    private fun notification(context: Context): Notification {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(context.getString(R.string.watch_channel_name))
                .setShowBadge(false)
                .build(),
        )
        // Request code 0 with FLAG_UPDATE_CURRENT reuses and refreshes a single PendingIntent.
        // FLAG_IMMUTABLE keeps it from being altered by other apps.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_sync)
            .setContentTitle(context.getString(R.string.watch_notif_title))
            .setContentText(context.getString(R.string.watch_notif_text))
            .setContentIntent(open)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    companion object {
        private const val TAG = "DispatcherWatchService"
        private const val CHANNEL_ID = "dispatcher_watch"
        /**
         * The same ID is used by startForeground and notify, so showLocalized replaces the
         * foreground notification instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 2
        private const val PREFS = "fleet_watch"
        private const val KEY_UNTIL = "until"
        private const val EXTRA_FROM_SCREEN = "from_screen"

        fun start(context: Context) {
            val intent = Intent(context, DispatcherWatchService::class.java)
                .putExtra(EXTRA_FROM_SCREEN, true)
            // Запуск из фона может быть запрещён системой; это не повод падать.
            try {
                // startForegroundService obliges the service to reach the foreground promptly, and
                // onStartCommand does this before anything else.
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                Log.w(TAG, "Служба ожидания не запущена", e)
            }
        }

        fun stop(context: Context) {
            // stopService leads to onDestroy, which cancels the loop. The saved deadline is left
            // in preferences.
            runCatching { context.stopService(Intent(context, DispatcherWatchService::class.java)) }
        }
    }
}
