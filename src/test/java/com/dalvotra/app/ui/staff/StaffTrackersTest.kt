/*
 * Drives the staff trackers screens through MainActivity, signed in as operator "olga" of a
 * Kashgar warehouse. The token is both registered in server.sessions and saved through
 * StaffSession, so the app starts signed in. Each test queues labels with StandInScanner.show,
 * clicks "Scan" to consume them, waits for the resulting text, and then checks the server's
 * tracker records directly. Camera permission is granted up front, and StaffSession is cleared
 * after each test before the bench closes.
 */
package com.dalvotra.app.ui.staff

import android.Manifest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.dalvotra.app.data.api.StaffSession
import com.dalvotra.app.domain.DriverBench
import com.dalvotra.app.domain.click
import com.dalvotra.app.ui.MainActivity
import com.dalvotra.stub.StandInScanner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The staff trackers tab, accepting trackers and removing them at the destination, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
// Staff mode runs on the company's tablets.
@Config(qualifiers = "w900dp-h1280dp")
class StaffTrackersTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Built anew in signIn rather than at construction, so each test starts from an empty server.
     */
    private lateinit var bench: DriverBench
    private var activity: ActivityScenario<MainActivity>? = null
    private val server get() = bench.server

    @Before
    fun signIn() {
        bench = DriverBench()
        // The only warehouse these tests add; later tests reach it as server.warehouses[0].
        val warehouse = server.addWarehouse("Kashgar")
        server.addStaffUser("olga", "secret", "Olga Operator", "operator", warehouse.id)
        // Same token as saved below, so the app's saved session resolves to "olga" on the server.
        server.sessions["staff-token"] = "olga"
        StaffSession.save(bench.app, "staff-token", "Olga Operator", "operator")
        // Granted ahead, so no permission prompt stands between a "Scan" click and the scanner.
        shadowOf(bench.app).grantPermissions(Manifest.permission.CAMERA)
        // install also empties the label queue, so labels left by an earlier test are not read.
        StandInScanner.install()
    }

    @After
    fun close() {
        StaffSession.clear(bench.app)
        bench.close()
    }

    /**
     * Substring match with a 10 s wait; waitUntil throws on timeout, which fails the test.
     */
    private fun show(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun open(button: String) {
        activity = bench.launch()
        compose.click(button)
    }

    @Test
    fun scannedTrackerTakesItsCrewSizeAndIsSwitchedOff() {
        // Already on truck 01A123BC.
        val tracker = server.addTracker("356938035643809", plate = "01A123BC")
        open("Trackers")
        StandInScanner.show(tracker.imei)
        compose.onNodeWithText("Scan").performClick()
        show(tracker.imei)

        // Picks crew size 3, which the server record must hold after Save.
        compose.onNodeWithText("3").performClick()
        compose.onNodeWithText("Save").performClick()
        show("Crew saved.")
        compose.onNodeWithText("Switch off").performClick()
        show("Command sent.")
        assertEquals(3, tracker.crewSize)
        assertEquals("off", tracker.powerCmd)
    }

    @Test
    fun bindingToATruckWithATrackerAsksToReplaceAndMovesIt() {
        // old is on 01A123BC; new sits in the warehouse with no truck, which is what lists it
        // under "Not on a truck".
        val old = server.addTracker("356938035643817", plate = "01A123BC")
        val new = server.addTracker("356938035643825", warehouseId = server.warehouses[0].id)
        open("Trackers")
        show("Not on a truck")
        compose.onNodeWithText("Not on a truck").performClick()
        compose.onNodeWithText("Bind to a truck").performClick()
        // Typed in lower case, yet the bind must land on 01A123BC and find old's truck.
        compose.onNodeWithText("Plate").performTextInput("01a123bc")
        compose.onNodeWithText("Bind").performClick()
        show("This truck already has tracker ${old.imei}. Replace it?")

        compose.onNodeWithText("Yes").performClick()
        show("Bound to 01A123BC.")
        assertEquals("01A123BC", new.vehicle?.plate)
        assertNull(old.vehicle)
    }

    @Test
    fun scannedCodesAreAcceptedIntoTheWarehouseAndARepeatIsSkipped() {
        val first = server.addTracker("356938035643833")
        val third = server.addTracker("860000000012343")
        open("Accept trackers")
        // The second code is a new tracker; the repeated label is passed over for the next one.
        StandInScanner.show(first.imei, "860000000112341", first.imei, third.imei)
        compose.onNodeWithText("Scan").performClick()
        show("Accepted: 3")

        // Accepted in scan order; the repeat of first appears once.
        assertEquals(listOf(first.imei, "860000000112341", third.imei), server.acceptedCodes)
        val warehouse = server.warehouses[0].id
        // Two seeded trackers plus the one made from the unknown code.
        assertEquals(3, server.trackers.count { it.warehouseId == warehouse })
        // All four labels were read, including the repeat, so it was skipped rather than left
        // queued.
        assertEquals(0, StandInScanner.labels.size)
    }

    @Test
    fun atTheDestinationTrackersAreRemovedAskingWhichOneAndOutsideConfirming() {
        // Only the two trackers with a destKind count as standing: 01A111AA at ulugchat and
        // 01A222BB at tashkent.
        val standing = server.addTracker("860000000212349", plate = "01A111AA", destKind = "ulugchat")
        val twin = server.addTracker("860000000112345", plate = "01A222BB", destKind = "tashkent")
        // Its IMEI also ends in 12345, so typing "12345" matches it and twin.
        server.addTracker("860000000212345", warehouseId = server.warehouses[0].id)
        // No destKind, so removing it needs the "anyway" confirmation.
        val outside = server.addTracker("860000000477777", plate = "01A444DD")
        open("Remove trackers")
        show("Standing at Ulugchat or Tashkent: 2")

        StandInScanner.show(standing.imei)
        compose.onNodeWithText("Scan").performClick()
        // The message names the tracker by its last five digits.
        show("Removed: 01A111AA, tracker …12349")
        assertNull(standing.vehicle)

        // onNode requires exactly one node that accepts text.
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("12345")
        compose.onNodeWithText("Remove").performClick()
        show("Several trackers match")
        compose.onNodeWithText(twin.imei, substring = true).performClick()
        show("Removed: 01A222BB, tracker …12345")
        assertNull(twin.vehicle)

        field.performTextInput("77777")
        compose.onNodeWithText("Remove").performClick()
        show("Tracker ${outside.imei} (01A444DD) is not at Ulugchat or Tashkent. Remove it anyway?")
        compose.onNodeWithText("Yes, remove").performClick()
        show("Removed: 01A444DD, tracker …77777")
        assertNull(outside.vehicle)
    }

    @Test
    fun aNewDestinationAfterARemovalLoadsItsStandingList() {
        val standing = server.addTracker("860000000212349", plate = "01A111AA", destKind = "ulugchat")
        server.addTracker("860000000112345", plate = "01A222BB", destKind = "tashkent")
        open("Remove trackers")
        show("Standing at Ulugchat or Tashkent: 2")

        // The operator's destinations change after the list has loaded; only a removal reloads it.
        // With standing removed, one tashkent tracker is left.
        server.staffUsers[0].destKinds = listOf("tashkent")
        StandInScanner.show(standing.imei)
        compose.onNodeWithText("Scan").performClick()
        show("Standing at Tashkent: 1")
    }
}
