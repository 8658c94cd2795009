/*
 * On boot, locked boot or replacement of this app's own package, this receiver restores location
 * tracking for a ride that was still active. It ignores every other action. After an update it may
 * first post a notification on a background coroutine. It then reads the stored ride id and asks
 * AccessPolicy, using the gate state restored by AccessGate. If both allow it, it starts
 * LocationTrackingService with the stored capture interval.
 */
package com.dalvotra.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.dalvotra.app.domain.AccessGate
import com.dalvotra.app.domain.AccessPolicy
import com.dalvotra.app.domain.AppUpdate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Слежение не должно молча умирать после перезагрузки телефона или обновления приложения.
 * Если был активный рейс и политика доступа это разрешает — поднимаем сервис снова.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        val isReplaced = action == Intent.ACTION_MY_PACKAGE_REPLACED
        val isBoot = action == Intent.ACTION_BOOT_COMPLETED || action == Intent.ACTION_LOCKED_BOOT_COMPLETED

        // Any other broadcast returns before prefs, policy or the notification are touched.
        if (!isReplaced && !isBoot) return

        // Приложение сейчас заменили (обновили на новую версию) — показываем уведомление об этом,
        // если AppUpdate отметил свежую установку.
        if (isReplaced && AppUpdate.takeJustInstalled(context)) {
            // goAsync keeps the broadcast alive after onReceive returns, so the IO coroutine can
            // finish the notification. The finally block always calls finish(), even when the
            // notification throws.
            val pendingResult = goAsync()
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    EventNotifications.appUpdated(context.applicationContext)
                } catch (e: Exception) {
                    Log.e("BootReceiver", "Уведомление об обновлении не показано", e)
                } finally {
                    pendingResult.finish()
                }
            }
        }

        // Продолжать ли рейс после перезагрузки/обновления, решает политика доступа.
        val rideId = TrackingPrefs.rideId(context)
        // The policy also sees a null ride id, so it decides before the null check below.
        if (!AccessPolicy.resumeAfterBoot(AccessGate.restore(context), rideId)) return
        // Even if the policy allows resuming, there is nothing to resume without a stored ride id.
        val rid = rideId ?: return

        Log.i("BootReceiver", "${if (isReplaced) "Обновление" else "Перезагрузка"}: возобновляем рейс $rid")
        runCatching {
            // The interval comes from TrackingPrefs, with 3_600_000 ms (one hour) as the second
            // argument.
            LocationTrackingService.startTracking(
                context,
                rid,
                TrackingPrefs.intervalMs(context, LocationTrackingService.DEFAULT_CAPTURE_INTERVAL_MS)
            )
        }.onFailure {
            // Запуск сервиса из фона может быть запрещён системой — только пишем в лог.
            Log.e("BootReceiver", "Не удалось возобновить слежение", it)
        }
    }
}
