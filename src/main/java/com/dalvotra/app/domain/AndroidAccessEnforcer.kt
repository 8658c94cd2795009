/*
 * Carries out the access core's stop requests on Android, passing each to the tracking service,
 * the capture alarm or the location, trip and registration sync workers.
 */
package com.dalvotra.app.domain

import android.content.Context
import com.dalvotra.app.service.CaptureAlarm
import com.dalvotra.app.service.LocationSyncWorker
import com.dalvotra.app.service.LocationTrackingService
import com.dalvotra.app.service.RegistrationSyncWorker
import com.dalvotra.app.service.TripSyncWorker

/** Боевая реализация [AccessEnforcer] поверх Android-сервиса, будильника съёмки и воркеров. */
internal class AndroidAccessEnforcer(context: Context) : AccessEnforcer {
    /**
     * Only the application context is kept, since the process-wide gate holds this enforcer for
     * the life of the process.
     */
    private val app = context.applicationContext

    override fun abortTracking() = LocationTrackingService.abortTracking(app)
    override fun cancelAlarm() = CaptureAlarm.cancel(app)
    override fun cancelWorkers() {
        LocationSyncWorker.cancelAll(app)
        TripSyncWorker.cancelAll(app)
        RegistrationSyncWorker.cancelAll(app)
    }
}
