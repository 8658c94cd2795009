/*
 * Runs the trip panel on the main screen through MainActivity for a bound driver on truck
 * 01A777BC. Pictures come from StandInCamera. Trip steps go out through unique work
 * "trip_sync_now": runTripSync waits for an enqueued request and meets its constraints through
 * WorkManager's test driver. Server-side changes reach the screen only when poll advances the
 * Compose clock past the 20 s poll, and waitFor checks server state while holding the server
 * object's lock.
 */
package com.dalvotra.app.ui.trip

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalvotra.app.data.api.RetrofitClient
import com.dalvotra.app.domain.DriverBench
import com.dalvotra.app.domain.show
import com.dalvotra.app.service.TripSyncWorker
import com.dalvotra.app.ui.MainActivity
import com.dalvotra.stub.StandInCamera
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The trip panel on the main screen, through MainActivity, against the stand-in fleet server. */
@RunWith(RobolectricTestRunner::class)
class TripPanelTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var bench: DriverBench
    private val app get() = bench.app
    private val server get() = bench.server
    private val driver get() = bench.driver
    private var screen: ActivityScenario<MainActivity>? = null

    @Before
    fun bindPhone() {
        bench = DriverBench()
        bench.bind()
        server.assignVehicle(driver.id, "01A777BC")
        StandInCamera.install()
    }

    @After
    fun close() {
        bench.close()
    }

    private fun open() {
        screen = bench.launch()
    }

    private fun show(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        compose.show(text)
        // performScrollTo throws for a node outside a scrollable container; that failure is
        // ignored and the click still happens.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Lets WorkManager run the queued trip sync, as it would once the network is there. */
    private fun runTripSync() {
        // Only ENQUEUED requests count; running or finished ones are left alone.
        fun queued() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("trip_sync_now").get()
            .filter { it.state == WorkInfo.State.ENQUEUED }
        compose.waitUntil(10_000) { queued().isNotEmpty() }
        // getTestDriver gives null unless WorkManager was set up with the test helper, and !!
        // turns that into a failure.
        queued().forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { synchronized(server) { condition() } }

    /** The next 20 s poll reads the trip again. */
    private fun poll() = compose.mainClock.advanceTimeBy(21_000)

    /**
     * Reports loading with the given number of photos, releases the sync, and waits until the
     * server trip holds that many documents.
     */
    private fun takeCargo(photos: Int) {
        open()
        click("Take cargo")
        repeat(photos) { click("Add photo") }
        show("Cargo photos: $photos")
        click("Take cargo")
        click("Yes")
        runTripSync()
        waitFor { server.driver(driver.id).trip?.documents?.size == photos }
    }

    @Test
    fun cargoWithTwoPhotosThenStartUnloadCompleteMoveTheStage() {
        takeCargo(photos = 2)
        val trip = server.driver(driver.id).trip!!
        assertEquals(listOf("cargo", "cargo"), trip.documents.map { it.kind })
        show("Loading reported")
        // Confirmed on the server side, then poll lets the app see it and offer "Start trip".
        server.confirmLoading(trip.id)
        poll()
        click("Start trip")
        runTripSync()
        show("On the way")
        click("Unload")
        click("Yes")
        runTripSync()
        show("Unloaded")
        click("Complete trip")
        click("Yes")
        runTripSync()
        show("No active trip")
        waitFor { trip.stage == "completed" }
    }

    @Test
    fun rejectedLoadingShowsItsReason() {
        takeCargo(photos = 1)
        // Rejected on the server after loading was reported; the reason must appear after the next
        // poll.
        server.rejectLoading(server.driver(driver.id).trip!!.id, "Seal is missing")
        poll()
        show("Loading rejected")
        show("Seal is missing")
    }

    @Test
    fun stepTakenOfflineWaitsInTheOutboxAndGoesOutWhenTheServerIsBack() {
        val trip = server.assignTrip(driver.id)
        open()
        show("Start trip")
        // The server is down when the step is taken: the screen moves to "On the way" while the
        // step waits in the outbox, and the server trip stays at "loading_confirmed".
        server.stop()
        click("Start trip")
        runTripSync()
        show("Waiting to be sent: 1")
        show("On the way")
        assertEquals("loading_confirmed", trip.stage)
        // The restarted server's URL is handed to RetrofitClient, and syncNow queues the sync
        // again so runTripSync has a request to release.
        RetrofitClient.setBaseUrl(server.start())
        TripSyncWorker.syncNow(app)
        runTripSync()
        waitFor { trip.stage == "in_transit" }
        // The outbox line must disappear once the step has reached the server.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Waiting to be sent", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun stopReportWithReasonCommentAndPhotoReachesTheServerWhileOtherNeedsAComment() {
        val trip = server.assignTrip(driver.id)
        open()
        click("Start trip")
        runTripSync()
        click("Report a stop")
        click("Other")
        // Sending "Other" without a comment is refused with a prompt for one.
        click("Send")
        show("For Other, add a comment.")
        click("Fuel")
        compose.onNode(hasSetTextAction()).performTextInput("Queue at the station")
        // One press adds one photo, moving the counter from 0/5 to 1/5.
        click("Photos 0/5")
        show("Photos 1/5")
        click("Send")
        show("Stop reported")
        runTripSync()
        // Waits until the server holds exactly one stop with exactly one media item marked "done".
        waitFor { trip.stops.singleOrNull()?.media?.singleOrNull()?.status == "done" }
        val stop = trip.stops.single()
        assertEquals("fuel" to "Queue at the station", stop.body["reason"] to stop.body["comment"])
        show("Done")
    }
}
