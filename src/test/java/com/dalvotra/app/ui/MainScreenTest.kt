package com.dalvotra.app.ui

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalvotra.app.data.api.RetrofitClient
import com.dalvotra.app.data.db.AppDatabase
import com.dalvotra.app.domain.AccessGate
import com.dalvotra.app.domain.AccessState
import com.dalvotra.app.domain.Repository
import com.dalvotra.stub.Driver
import com.dalvotra.stub.FleetServer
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

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = FleetServer()
    private val driver = Driver(7, "", "", "1234-5678")

    @Before
    fun bindPhone() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4a60")
        RetrofitClient.setBaseUrl(server.start())
        server.drivers[driver.id] = driver
        server.approveDriver(driver.id)
        // Objects outlive a test in Robolectric's sandbox; every test starts with open access.
        AccessGate.set(app, AccessState.Ok)
        assertEquals(Repository.RebindResult.Bound("approved"), runBlocking { Repository(app).rebind("1234-5678") })
    }

    @After
    fun stopServer() {
        server.stop()
        // getInstance keeps one database per process; the next test class starts from a new file.
        AppDatabase.getInstance(app).close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    private fun show(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun registeredDriverSeesDiagnosticsAndSyncSendsTheCapturedPoints() {
        runBlocking {
            Repository(app).saveLocation(null, 41.31, 69.24, 5f, 1_700_000_000_000)
            Repository(app).saveLocation(null, 41.32, 69.25, 6f, 1_700_000_060_000)
        }
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Show diagnostics").performScrollTo().performClick()
        show("Points not sent: 2")
        compose.onNodeWithText("Send points").performScrollTo().performClick()
        show("Points sent.")
        show("Points not sent: 0")
        assertEquals(listOf(41.31, 41.32), server.driver(driver.id).points.map { it.latitude })
    }

    @Test
    fun lostTokenShowsTheCardAndRebindingWithACodeBringsTheScreenBack() {
        server.revokeToken(driver.id)
        ActivityScenario.launch(MainActivity::class.java)
        show("Access lost")
        compose.onNodeWithText("Enter access code").performScrollTo().performClick()
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("12-")
        compose.onNodeWithText("Link").assertIsNotEnabled()
        field.performTextReplacement("1234-5678")
        compose.onNodeWithText("Link").assertIsEnabled().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Access lost").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Show diagnostics").assertExists()
    }

    @Test
    fun dismissedDriverSeesTheNoticeWithTheDispatchersContact() {
        server.dismissDriver(driver.id, "Documents expired")
        ActivityScenario.launch(MainActivity::class.java)
        show("Access closed")
        show("Documents expired")
        compose.onNodeWithText("Call the dispatcher").assertExists()
        compose.onNodeWithText("Message the dispatcher on Telegram").assertExists()
    }

    @Test
    fun aNewerVersionOpensTheUpdateDialog() {
        server.publishApp(100, "2.0-direct", ByteArray(1024), notes = "Faster sync")
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Show diagnostics").performScrollTo().performClick()
        show("Check for updates")
        compose.onNodeWithText("Check for updates").performScrollTo().performClick()
        show("Faster sync")
        compose.onNodeWithText("Update now").assertExists()
    }
}
