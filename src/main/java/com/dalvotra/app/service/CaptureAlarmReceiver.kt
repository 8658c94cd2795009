/*
 * Each alarm firing continues a self-renewing chain. It checks for an active ride, checks the
 * access policy, re-arms the alarm and wakes the service. The chain ends when the ride id is
 * cleared or tracking is no longer allowed.
 */
package com.dalvotra.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.dalvotra.app.domain.AccessGate
import com.dalvotra.app.domain.AccessPolicy

/**
 * Приёмник сторожка ([CaptureAlarm]): если рейс активен и слежение разрешено, перезаводит сторожок
 * на следующий цикл и будит сервис. Если рейс уже не активен — не делает ничего.
 */
class CaptureAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Если рейс уже не активен — просто выходим, будильник больше не перезаводим.
        if (TrackingPrefs.rideId(context) == null) return

        // Слежение больше не разрешено — снимаем сторожок.
        if (!AccessPolicy.trackingAllowed(AccessGate.state(context))) {
            // The policy can change while a ride is stored, so the pending alarm is removed
            // explicitly.
            CaptureAlarm.cancel(context)
            return
        }

        // Рейс ещё идёт — перезаводим сторожок и будим сервис.
        val intervalMs = TrackingPrefs.intervalMs(context, LocationTrackingService.DEFAULT_CAPTURE_INTERVAL_MS)
        // The alarm is re-armed before the service is woken, so the chain survives even if wake
        // throws. An hourly interval of 3_600_000 ms gives a 15-minute delay.
        CaptureAlarm.schedule(context, CaptureSchedule.watchdogDelay(intervalMs))
        LocationTrackingService.wake(context)
    }
}
