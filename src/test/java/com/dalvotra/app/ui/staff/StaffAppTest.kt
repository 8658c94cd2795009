/*
 * Exercises staff mode from MainActivity on a phone with no driver registration. It covers signing
 * in on a device that needs approval, signing out back to the driver app, and the staff event feed
 * with its filter, search, mark-as-read and paging. Feed events and an app release are seeded on
 * the bench's server before launch. bench.staff() either signs in up front or, with signedIn =
 * false, leaves the sign-in to the UI. The click and show helpers are the shared compose
 * extensions.
 */
package com.dalvotra.app.ui.staff

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dalvotra.app.data.api.StaffDeviceKey
import com.dalvotra.app.data.api.StaffSession
import com.dalvotra.app.domain.DriverBench
import com.dalvotra.app.domain.click
import com.dalvotra.app.domain.show
import com.dalvotra.app.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Staff mode through MainActivity on a phone not yet registered, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StaffAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val bench = DriverBench()
    private val server get() = bench.server

    @After
    fun close() = bench.close()

    private fun signIn(password: String) {
        // Clearing first keeps the second attempt from appending to the rejected password.
        compose.onNodeWithText("Password").performTextClearance()
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Sign in").performClick()
    }

    @Test
    fun signInIsBoundToAnApprovedTabletAndSignOutReturnsToTheDriverApp() {
        // The event text carries bold tags, yet the feed is expected to show it as plain text.
        server.feedEvent("zone", "<b>01A123BC</b> entered Dostyk", plate = "01A123BC", zoneName = "Dostyk")
        server.publishApp(100, "2.0-direct", byteArrayOf(1), "Faster map")
        bench.staff(signedIn = false)
        bench.launch()
        // The staff entry on the registration's join-code step.
        compose.click("Next")
        compose.click("Staff sign-in")
        compose.show("Login")
        compose.onNodeWithText("Login").performTextInput("olga")
        signIn("wrong")
        compose.show("Wrong login or password.")
        signIn("secret")
        // The right password is not enough until the server approves this device.
        compose.show("This device is waiting for approval.")

        // The approval is keyed by this device's StaffDeviceKey; pressing Sign in again then goes
        // through.
        server.approveDevice(StaffDeviceKey.get(bench.app))
        compose.onNodeWithText("Sign in").performClick()
        compose.show("Olga Operator")
        compose.show("01A123BC entered Dostyk")
        compose.show("Update 2.0 is available")
        // A successful sign-in leaves the staff-login request flag down.
        assertEquals(false, StaffSession.loginRequested.value)

        compose.onNodeWithText("Sign out").performClick()
        compose.show("Next")
        // Signing out must also end the session on the server, leaving none behind.
        assertEquals(emptyMap<String, String>(), server.sessions)
    }

    @Test
    fun feedFiltersSearchesLoadsMoreAndMarksSeen() {
        server.feedEvent("deviation", "Deviation of 01A123BC", plate = "01A123BC")
        // One deviation, then 54 zone events, then one more deviation: 56 events, the count
        // awaited below.
        repeat(54) { server.feedEvent("zone", "Zone event $it", plate = "10B${100 + it}CD", zoneName = "Dostyk") }
        server.feedEvent("deviation", "Old deviation of 01A123BC", plate = "01A123BC")
        bench.staff()
        bench.launch()
        compose.show("Zone event 0")
        compose.show("56")

        compose.onNodeWithText("Deviations").performClick()
        // The Deviations filter hides every zone event.
        compose.onNodeWithText("Zone event 0").assertDoesNotExist()
        compose.onNodeWithText("Deviation of 01A123BC").assertExists()
        compose.onNodeWithText("All").performClick()

        // Cyrillic А and В in the plate: the loaded row matches at once, the server's search
        // brings the row beyond the first page.
        compose.onNode(hasSetTextAction()).performTextInput("01А123В")
        compose.onNodeWithText("Zone event 0").assertDoesNotExist()
        compose.onNodeWithText("Deviation of 01A123BC").assertExists()
        compose.show("Old deviation of 01A123BC")
        compose.onNodeWithContentDescription("Clear search").performClick()

        // The feed's lazy list, the only node offering scroll-to-index.
        val list = compose.onNode(hasScrollToIndexAction())
        list.performScrollToNode(hasText("Mark all as read"))
        compose.onNodeWithText("Mark all as read").performClick()
        // After marking everything as read, the count of 56 must no longer be shown.
        compose.show("56", shown = false)

        list.performScrollToNode(hasText("Load 50 more"))
        compose.onNodeWithText("Load 50 more").performClick()
        // Retries the scroll until the extra page has brought in the old deviation.
        compose.waitUntil(10_000) {
            runCatching { list.performScrollToNode(hasText("Old deviation of 01A123BC")) }.isSuccess
        }
        // Marking the feed as read is recorded on the server as the staff user's seenAt.
        assertNotNull(server.staffUsers[0].seenAt)
    }
}
