/*
 * Runs the real MainActivity against the test FleetServer. Points saved before launch are counted
 * on the diagnostics panel and sent on request. A revoked token shows a card that takes a new
 * access code. A dismissal shows the reason and ways to reach the dispatcher, and a newer
 * published build opens the update dialog. Each test starts with the phone bound by @Before.
 */
package com.dalvotra.app.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import com.dalvotra.app.domain.DriverBench
import com.dalvotra.app.domain.Repository
import com.dalvotra.app.domain.click
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The driver's main screen through MainActivity, against the stand-in fleet server. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var bench: DriverBench
    private val app get() = bench.app
    private val server get() = bench.server
    private val driver get() = bench.driver

    @Before
    fun bindPhone() {
        bench = DriverBench()
        bench.bind()
    }

    @After
    fun close() = bench.close()

    /**
     * Unlike DriverBench's show, this matches part of a node's text, so it finds text that is only
     * a piece of a longer label.
     */
    private fun show(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun registeredDriverSeesDiagnosticsAndSyncSendsTheCapturedPoints() {
        runBlocking {
            Repository(app).saveLocation(null, 41.31, 69.24, 5f, 1_700_000_000_000)
            Repository(app).saveLocation(null, 41.32, 69.25, 6f, 1_700_000_060_000)
        }
        bench.launch()
        compose.click("Show diagnostics")
        // Both points saved before launch are counted as not sent.
        show("Points not sent: 2")
        compose.click("Send points")
        show("Points sent.")
        // After sending, the count drops to 0 and the server holds both points in order.
        show("Points not sent: 0")
        assertEquals(listOf(41.31, 41.32), server.driver(driver.id).points.map { it.latitude })
    }

    @Test
    fun lostTokenShowsTheCardAndRebindingWithACodeBringsTheScreenBack() {
        server.revokeToken(driver.id)
        bench.launch()
        show("Access lost")
        compose.click("Enter access code")
        // The access code field is the one node here that takes text input.
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("12-")
        // A partial code leaves Link disabled; driver 7's full login code enables it.
        compose.onNodeWithText("Link").assertIsNotEnabled()
        field.performTextReplacement("1234-5678")
        compose.onNodeWithText("Link").assertIsEnabled().performClick()
        // The card disappears once the rebind succeeds, and the main screen returns.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Access lost").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Show diagnostics").assertExists()
    }

    @Test
    fun dismissedDriverSeesTheNoticeWithTheDispatchersContact() {
        server.dismissDriver(driver.id, "Documents expired")
        bench.launch()
        show("Access closed")
        show("Documents expired")
        compose.onNodeWithText("Call the dispatcher").assertExists()
        compose.onNodeWithText("Message the dispatcher on Telegram").assertExists()
    }

    @Test
    fun aNewerVersionOpensTheUpdateDialog() {
        // Build 100 is offered as newer, so its notes appear in the dialog.
        server.publishApp(100, "2.0-direct", ByteArray(1024), notes = "Faster sync")
        bench.launch()
        compose.click("Show diagnostics")
        compose.click("Check for updates")
        show("Faster sync")
        compose.onNodeWithText("Update now").assertExists()
    }
}
