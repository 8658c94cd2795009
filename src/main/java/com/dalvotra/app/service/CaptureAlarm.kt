/*
 * Arms and disarms one wakeup broadcast to CaptureAlarmReceiver on the elapsed-realtime clock.
 * schedule and cancel build the same PendingIntent, with the same request code and target. A new
 * schedule therefore replaces the earlier alarm, and cancel removes whatever is armed. On Android
 * 12 and later, when exact alarms are not permitted, the alarm is inexact but still allowed while
 * idle.
 */
package com.dalvotra.app.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log

/**
 * «Сторожок» на AlarmManager для возобновления слежения, когда Doze не даёт обычным таймерам сработать.
 *
 * При срабатывании будит [CaptureAlarmReceiver], который возобновляет сам сервис. Если точные
 * будильники запрещены, ставится неточный.
 */
object CaptureAlarm {

    private const val TAG = "CaptureAlarm"
    /**
     * Together with the receiver class, this code identifies the PendingIntent. Changing it would
     * leave alarms set under the old code impossible to cancel.
     */
    private const val REQUEST_CODE = 7101

    /** Поставить (или перепоставить) сторожок на [delayMs] вперёд. */
    fun schedule(context: Context, delayMs: Long) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes. For
        // example, a delayMs of 300_000 fires five minutes from now.
        val at = SystemClock.elapsedRealtime() + delayMs
        val pending = pending(context)
        try {
            when {
                // canScheduleExactAlarms only exists from API 31, so older devices always take the
                // exact branch.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms() ->
                    am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pending)
                else ->
                    am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pending)
            }
        } catch (e: Throwable) {
            // A failure here is only logged and is not retried.
            Log.w(TAG, "Будильник не поставлен", e)
        }
    }

    /** Снять сторожок. */
    fun cancel(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        am.cancel(pending(context))
    }

    private fun pending(context: Context): PendingIntent {
        val intent = Intent(context, CaptureAlarmReceiver::class.java)
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent instead of creating a new one, and
        // FLAG_IMMUTABLE is required by newer Android versions.
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
