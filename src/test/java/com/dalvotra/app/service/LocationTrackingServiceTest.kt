/*
 * Drives LocationTrackingService under Robolectric. Tests start it through its own start calls and
 * hand each started intent to one service instance with deliver. They feed fixes through the
 * shadow LocationManager, then watch saved points, the capture alarm, uploads and restarts.
 * TrackingState is a process-wide object, so the restart test resets it by hand. Waits poll
 * against a deadline rather than assuming timing.
 */
package com.dalvotra.app.service

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalvotra.app.R
import com.dalvotra.app.data.db.AppDatabase
import com.dalvotra.app.domain.AccessGate
import com.dalvotra.app.domain.AccessState
import com.dalvotra.app.domain.DriverBench
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class LocationTrackingServiceTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val bench = DriverBench()
    private val app = bench.app
    private val locations = app.getSystemService(LocationManager::class.java)
    /**
     * The one controller that deliver reuses; close destroys it before the bench shuts the server
     * and database.
     */
    private var service: ServiceController<LocationTrackingService>? = null

    @After
    fun close() {
        service?.destroy()
        bench.close()
    }

    /** Hands the service the intent its starter sent, as the system would. */
    private fun deliver(): LocationTrackingService {
        val intent = shadowOf(app).nextStartedService
        // Created on the first delivery and reused after, so a repeated start reaches the running
        // instance as it would on a phone.
        val controller = service ?: Robolectric.buildService(LocationTrackingService::class.java).create().also { service = it }
        return controller.withIntent(intent).startCommand(0, 1).get()
    }

    /** The phone's [provider] reports a fix taken [ageMs] ago (one fix per provider: the shadow holds back a second within 10 s). */
    private fun fix(latitude: Double, ageMs: Long = 0, accuracy: Float = 8f, provider: String = LocationManager.GPS_PROVIDER) {
        shadowOf(locations).simulateLocation(Location(provider).apply {
            this.latitude = latitude; longitude = 69.24; this.accuracy = accuracy; time = System.currentTimeMillis() - ageMs
        })
        // Runs the main looper so the service's listeners get the fix before this returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls done every 50 ms and fails with what in the message once 10 s have passed.
     */
    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "$what did not happen" }
            Thread.sleep(50)
        }
    }

    /**
     * Blocks on the DAO count so it can serve as await's condition.
     */
    private fun unsynced() = runBlocking { AppDatabase.getInstance(app).locationDao().getUnsyncedCount() }

    /**
     * Binds the phone, grants fine location and starts tracking a newly assigned trip at 1_000 ms,
     * then delivers that start. Both providers are enabled so a test can send a second fix through
     * the network provider.
     */
    private fun startForTrip(): LocationTrackingService {
        bench.bind()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        LocationTrackingService.startTracking(app, bench.server.assignTrip(bench.driver.id).id, 1_000L)
        return deliver()
    }

    @Test
    fun trackingStartedForATripSavesTwoFixesAndUploadsThem() {
        val tracking = startForTrip()
        assertNotNull(shadowOf(tracking).lastForegroundNotification)
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())

        // A fix 30 s old is still young enough to be saved.
        fix(41.31, ageMs = 30_000)
        await("first capture") { unsynced() == 1 }
        // Waits out the 1_000 ms capture interval set at start.
        Thread.sleep(1_000)
        // This fix comes through the network provider because GPS already gave one moments ago.
        fix(41.32, provider = LocationManager.NETWORK_PROVIDER)
        // The capture alarm fires: it re-arms itself and wakes the service, whose tick is due.
        CaptureAlarmReceiver().onReceive(app, Intent())
        assertEquals(LocationTrackingService.ACTION_WAKE, shadowOf(app).peekNextStartedService().action)
        deliver()
        await("second capture") { unsynced() == 2 }

        val work = WorkManager.getInstance(app)
        // The upload waits for the network; the work may already have run, or been replaced by a newer one.
        await("upload") {
            // Meets the network constraint of each unfinished run so it can go; runCatching keeps
            // a run that ends in between from failing the wait.
            work.getWorkInfosForUniqueWork("location_sync_now").get().filter { !it.state.isFinished }
                .forEach { runCatching { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) } }
            bench.server.driver(bench.driver.id).points.size == 2
        }
        assertEquals(listOf(41.31, 41.32), bench.server.driver(bench.driver.id).points.map { it.latitude })
        // Starting tracking leaves a single periodic sync.
        assertEquals(1, work.getWorkInfosForUniqueWork("location_sync_periodic").get().size)
    }

    @Test
    fun aRepeatedStartKeepsOneListenerPerProvider() {
        startForTrip()
        // Starts again for the same trip, read back from TrackingPrefs.
        LocationTrackingService.startTracking(app, TrackingPrefs.rideId(app)!!, 1_000L)
        deliver()
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
    }

    @Test
    fun aFixOlderThanTwoMinutesOrWiderThan500MetresIsNotSaved() {
        startForTrip()
        // A fix 150_000 ms old is past the two-minute limit of 120_000 ms.
        fix(41.31, ageMs = 150_000)
        LocationTrackingService.captureNow(app)
        deliver()
        assertEquals(app.getString(R.string.capture_stale_fix), TrackingState.lastCaptureResult)

        // 800 m is wider than the 500 m limit; the network provider is used because GPS gave a fix
        // moments ago.
        fix(41.32, accuracy = 800f, provider = LocationManager.NETWORK_PROVIDER)
        LocationTrackingService.captureNow(app)
        deliver()
        assertEquals(app.getString(R.string.capture_poor_accuracy), TrackingState.lastCaptureResult)
        // Neither rejected fix was saved.
        assertEquals(0, unsynced())
    }

    @Test
    fun theTripsTrackingResumesAfterABootOrARestartOnlyWhileAccessIsOpen() {
        bench.bind()
        val trip = bench.server.assignTrip(bench.driver.id)
        // The trip panel starts tracking once it sees the trip.
        bench.launch().use {
            compose.waitUntil(20_000) { shadowOf(app).allStartedServices.any { it.action == LocationTrackingService.ACTION_START_TRACKING } }
        }
        // The last start intent is the one the restore and boot checks compare against.
        val start = shadowOf(app).allStartedServices.last { it.action == LocationTrackingService.ACTION_START_TRACKING }
        service = Robolectric.buildService(LocationTrackingService::class.java, start).create().startCommand(0, 1)
        // The process ends; the system restarts the sticky service with no action.
        service!!.destroy()
        // Clears the in-memory state, as a fresh process would have none.
        TrackingState.reset()
        service = Robolectric.buildService(LocationTrackingService::class.java).create().startCommand(0, 1)
        // The sticky restart reads the saved trip back and tracking starts again with it.
        await("restore") { TrackingState.trackingStartedAt != null }
        assertEquals(trip.id, TrackingPrefs.rideId(app))

        shadowOf(app).clearStartedServices()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val resume = shadowOf(app).nextStartedService
        assertEquals(LocationTrackingService.ACTION_START_TRACKING, resume.action)
        // Boot resumes with the same trip and the interval of the original start.
        val interval = start.getLongExtra(LocationTrackingService.EXTRA_INTERVAL_MS, 0)
        assertEquals(trip.id to interval, resume.getIntExtra(LocationTrackingService.EXTRA_RIDE_ID, 0) to resume.getLongExtra(LocationTrackingService.EXTRA_INTERVAL_MS, 0))

        // With access closed, boot starts nothing.
        AccessGate.set(app, AccessState.Dismissed("Documents expired"))
        shadowOf(app).clearStartedServices()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun aDismissedPushStopsTrackingAndTheAppShowsTheNotice() {
        val tracking = startForTrip()
        bench.server.dismissDriver(bench.driver.id, "Documents expired")
        // A data push of kind dismissed, as FCM would deliver it.
        val push = RemoteMessage.Builder("fleet@fcm.googleapis.com").addData("kind", "dismissed").build()
        Robolectric.buildService(FleetMessagingService::class.java).create().get().onMessageReceived(push)
        // Handling the push sends the abort to the tracking service.
        await("abort") { shadowOf(app).peekNextStartedService()?.action == LocationTrackingService.ACTION_ABORT_TRACKING }
        deliver()
        // The abort stops the service, forgets the trip and cancels the capture alarm.
        assertTrue(shadowOf(tracking).isStoppedBySelf)
        assertNull(TrackingPrefs.rideId(app))
        assertNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())

        bench.launch()
        // The screen shows the notice together with the reason the server gave.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Access closed").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Documents expired", substring = true).assertExists()
    }
}
