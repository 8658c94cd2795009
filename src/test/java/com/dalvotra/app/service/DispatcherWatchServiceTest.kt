/*
 * Checks that the service started by DispatcherWatch.startIfNeeded polls the server and posts
 * notification 104 when the trip it watches was cancelled there.
 */
package com.dalvotra.app.service

import android.app.NotificationManager
import com.dalvotra.app.R
import com.dalvotra.app.domain.DriverBench
import com.dalvotra.app.domain.TripRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DispatcherWatchServiceTest {
    private val bench = DriverBench()
    private val app = bench.app

    @After
    fun close() = bench.close()

    @Test
    fun aTripCancelledOnTheServerIsAnnouncedAfterTheWatchPolls() = runBlocking {
        bench.bind()
        // TrackingState is a process-wide object, so it is reset before the trip is set up.
        TrackingState.reset()
        val trip = bench.server.assignTrip(bench.driver.id).apply { stage = "loading_reported"; loadingConfirmedAt = null }
        TripRepository(app).refresh()
        // refresh stores the trip as active before the server cancels it, so only the watch's poll
        // can learn of the cancellation.
        bench.server.cancelTrip(trip.id)

        DispatcherWatch.startIfNeeded(app)
        // The service is built from the intent startIfNeeded sent, as the system would deliver it.
        val watch = Robolectric.buildService(DispatcherWatchService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val end = System.currentTimeMillis() + 10_000
        while (notifications.getNotification(104) == null && System.currentTimeMillis() < end) Thread.sleep(50)
        // The service is destroyed before the assertion so its polling stops even if the
        // notification never came.
        watch.destroy()
        assertEquals(app.getString(R.string.notif_trip_cancelled), shadowOf(notifications.getNotification(104)).contentTitle)
    }
}
