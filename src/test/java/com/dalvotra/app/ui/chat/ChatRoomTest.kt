package com.dalvotra.app.ui.chat

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dalvotra.app.data.api.DeviceTokenStore
import com.dalvotra.app.data.api.RetrofitClient
import com.dalvotra.app.data.api.StaffSession
import com.dalvotra.app.domain.DriverChatGate
import com.dalvotra.app.ui.staff.StaffChatSection
import com.dalvotra.app.ui.staff.driverChatStore
import com.dalvotra.app.ui.staff.staffChatStore
import com.dalvotra.app.ui.staff.staffDriverChatStore
import com.dalvotra.app.ui.trip.DeviceCamera
import com.dalvotra.stub.Driver
import com.dalvotra.stub.FleetServer
import com.dalvotra.stub.StandInCamera
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat room against the stand-in server: the driver's chat with the dispatcher and the staff's chats. */
@RunWith(RobolectricTestRunner::class)
class ChatRoomTest {
    // The compose rule's ComponentActivity is in no manifest here.
    @get:Rule(order = 0)
    val activity = object : ExternalResource() {
        override fun before() {
            val app: Context = ApplicationProvider.getApplicationContext()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val rule = createComposeRule()

    private val app: Context = ApplicationProvider.getApplicationContext()
    private val server = FleetServer()
    private val driver = Driver(7, "", "driver-token", "1234-5678")
    private lateinit var base: String

    @Before
    fun start() {
        base = server.start()
        RetrofitClient.setBaseUrl(base)
        RetrofitClient.init(app)
        server.drivers[driver.id] = driver
        server.approveDriver(driver.id)
        DeviceTokenStore.save(app, driver.token)
        StandInCamera.install()
    }

    @After
    fun stop() {
        // The stores and the chat state are process-wide and outlive a test.
        driverChatStore.reset(app)
        staffDriverChatStore.reset(app)
        staffChatStore.reset(app)
        DriverChat.state.value = DriverChatGate.State.Unknown
        DeviceCamera.standIn = null
        StaffSession.clear(app)
        server.stop()
    }

    // The stores' sends resume on the main looper, which Robolectric runs only when asked.
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitFor(text: String) = until { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun messages() = server.driver(driver.id).chat!!.messages

    private fun openDriverChat() {
        runBlocking { DriverChat.refresh(app) }
        rule.setContent { DriverChatScreen(app) {} }
    }

    private fun sendPhoto() {
        rule.onNodeWithContentDescription("Photo").performClick()
        waitFor("Send")
        rule.onNodeWithText("Send").performClick()
    }

    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    @Test
    fun driverReadsTheDispatcherAndSendsTextAndPhoto() {
        server.writeToDriver(driver.id, "Load at gate 3")
        runBlocking { DriverChat.refresh(app) }
        assertEquals("1", DriverChatGate.badge(DriverChat.state.value))
        openDriverChat()
        waitFor("Load at gate 3")
        until { DriverChatGate.badge(DriverChat.state.value) == null }

        send("On my way")
        until { messages().any { it.text == "On my way" } }
        sendPhoto()
        until { messages().any { it.kind == "photo" } }

        server.writeToDriver(driver.id, "Thanks")
        waitFor("Thanks")
    }

    @Test
    fun photoSentWhileTheServerIsDownFailsAndGoesOutOnRetry() {
        server.openDriverChat(driver.id)
        openDriverChat()
        until { rule.onAllNodes(hasContentDescription("Photo")).fetchSemanticsNodes().isNotEmpty() }
        RetrofitClient.setBaseUrl("http://127.0.0.1:1/api/")
        sendPhoto()
        until { rule.onAllNodes(hasContentDescription("Not sent")).fetchSemanticsNodes().isNotEmpty() }

        RetrofitClient.setBaseUrl(base)
        rule.onNodeWithContentDescription("Not sent").performClick()
        rule.onNodeWithText("Send again").performClick()
        until { messages().any { it.kind == "photo" } }
    }

    @Test
    fun aChatClosedByTheDispatchersShowsAsClosed() {
        server.openDriverChat(driver.id)
        openDriverChat()
        server.closeDriverChat(driver.id)
        send("Hello?")
        waitFor("This chat is closed.")
        assertEquals(emptyList<Any>(), messages())
    }

    @Test
    fun staffReadTheirRoomAndOpenADriverChatThatDidNotExistYet() {
        server.assignVehicle(driver.id, "01A123BC")
        server.addStaffUser("olga", "secret", "Olga Operator")
        server.sessions["staff-token"] = "olga"
        StaffSession.save(app, "staff-token", "Olga Operator", "operator")
        val room = server.addRoom("Dispatch")
        server.writeInRoom(room.id, "anna", "Morning all")
        rule.setContent { StaffChatSection(app, true, true, 0, {}, 0, 0, {}, {}) }
        // A lone room opens by itself.
        waitFor("Morning all")

        rule.onNodeWithText("Driver chats").performClick()
        waitFor("01A123BC")
        rule.onNodeWithText("01A123BC").performClick()
        until { rule.onAllNodes(hasContentDescription("Photo")).fetchSemanticsNodes().isNotEmpty() }
        send("Hello from the office")
        until { messages().any { it.text == "Hello from the office" && it.login == "olga" } }
    }
}
