package com.dalvotra.app.ui.delivery

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.geometry.Offset
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalvotra.app.domain.DriverBench
import com.dalvotra.app.domain.show
import com.dalvotra.app.service.TripSyncWorker
import com.dalvotra.stub.StandInCamera
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The delivery driver's route screen, opened from the main screen, against the stand-in fleet server. */
@RunWith(RobolectricTestRunner::class)
class DeliveryScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var bench: DriverBench
    private val server get() = bench.server

    @Before
    fun bindDeliveryDriver() {
        bench = DriverBench()
        // Set before bind() so the driver is bound with the delivery line already in place.
        bench.driver.line = "delivery"
        bench.bind()
        server.assignVehicle(bench.driver.id, "01A777BC")
        StandInCamera.install()
    }

    @After
    fun close() {
        bench.close()
    }

    /**
     * With substring matching, partial labels such as "Photo (1/5)" also count as shown.
     */
    private fun show(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        // Uses the shared compose.show extension, not this class's show; the node is then taken as
        // the first exact match of the text.
        compose.show(text)
        // runCatching skips the scroll for nodes that no scroll container holds, so the click
        // still happens.
        compose.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * After a submit, the vanished button confirms the form has closed.
     */
    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Runs the trip sync, as the network would, until the server meets [condition]: each delivery
     * action waits up to 17 s for a GPS fix (none here), then goes out without one.
     */
    private fun syncUntil(condition: () -> Boolean) {
        val work = WorkManager.getInstance(bench.app)
        fun sync() = work.getWorkInfosForUniqueWork("trip_sync_now").get()
        val end = System.currentTimeMillis() + 40_000
        // The condition is read while holding the server object's monitor, so it can't interleave
        // with any server code that also synchronizes on that object.
        while (!synchronized(server) { condition() }) {
            // Fails with IllegalStateException once 40 s pass without the condition holding.
            check(System.currentTimeMillis() < end) { "the server did not get the route's actions" }
            // A new sync is requested only while none is running, so a run in progress is left
            // alone.
            if (sync().none { it.state == WorkInfo.State.RUNNING }) {
                TripSyncWorker.syncNow(bench.app)
                // The test WorkManager keeps constrained work ENQUEUED until its constraints are
                // marked met, which stands in for the network coming up.
                sync().filter { it.state == WorkInfo.State.ENQUEUED }
                    .forEach { WorkManagerTestInitHelper.getTestDriver(bench.app)!!.setAllConstraintsMet(it.id) }
            }
            Thread.sleep(500)
        }
    }

    @Test
    fun routeOfThreeStopsIsDeliveredWithProofsFailedAndFinishedWhileAMissingPhotoOrCommentIsRefused() {
        val route = server.assignRoute(bench.driver.id, "Alpha", "Bravo", "Charlie", pieces = 2)
        // Adds the reason whose selection demands a comment further on.
        server.failReasons += mapOf("code" to "other", "label" to "Other")
        bench.launch()
        click("Open route")
        click("Start route")
        click("1. Alpha")
        click("Arrived")
        click("Deliver")
        // Lowers the pieces from 2 to 1, as the later "Deliver 1 of 2" label and the asserted
        // piecesDelivered of 1 show.
        click("\u2212")
        compose.onNode(hasSetTextAction() and hasText("Recipient")).performTextInput("Dilnoza")
        // Without the photo the rules require, the form refuses the delivery.
        show("Add at least 1 photo(s).")
        compose.onNodeWithText("Deliver 1 of 2").assertIsNotEnabled()
        click("Photo (0/5)")
        click("Signature")
        compose.onNodeWithContentDescription("Recipient signs here")
            .performTouchInput { swipe(Offset(20f, 20f), Offset(centerX, bottom - 20f), 300) }
        click("Save")
        show("Photo (1/5)")
        show("Signed")
        click("Deliver 1 of 2")
        gone("Deliver 1 of 2")
        // The next open stop, Bravo, is selected.
        click("Not delivered")
        // "Other" needs a comment.
        click("Other")
        show("Comment (required)")
        compose.onNodeWithText("Mark as not delivered").assertIsNotEnabled()
        // Switching to a reason without the comment rule enables the button; the server later
        // records it as absent.
        click("Client absent")
        click("Mark as not delivered")
        gone("Mark as not delivered")
        // Charlie takes the default full 2 pieces and a single photo, with no signature.
        click("Deliver")
        click("Photo (0/5)")
        click("Deliver 2 of 2")
        gone("Deliver 2 of 2")
        click("Finish route")
        click("Yes")
        // Back on the main screen, the route button reads Open route again.
        show("Open route")
        syncUntil { route.status == "finished" }
        val (alpha, bravo, charlie) = route.stops
        // arrivedAt is set only because Arrived was tapped at Alpha before delivering.
        assertEquals(listOf("delivered", 1, "Dilnoza", true), listOf(alpha.status, alpha.piecesDelivered, alpha.recipientName, alpha.arrivedAt != null))
        assertEquals(listOf("photo" to "done", "signature" to "done"), alpha.proofs.map { it.kind to it.status })
        assertEquals("failed" to "absent", bravo.status to bravo.failReason)
        assertEquals("delivered" to 2, charlie.status to charlie.piecesDelivered)
    }
}
