package com.dalvotra.app.ui.chat

import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.dalvotra.app.data.api.RetrofitClient
import com.dalvotra.app.domain.DriverBench
import com.dalvotra.app.domain.DriverChatGate
import com.dalvotra.app.ui.MainActivity
import com.dalvotra.app.ui.staff.driverChatStore
import com.dalvotra.app.ui.staff.staffChatStore
import com.dalvotra.app.ui.staff.staffDriverChatStore
import com.dalvotra.app.ui.trip.DeviceCamera
import com.dalvotra.stub.StandInCamera
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat rooms through MainActivity against the stand-in server: the driver's chat with the dispatcher and the staff's chats. */
@RunWith(RobolectricTestRunner::class)
class ChatRoomTest {
    /**
     * An empty rule launches nothing itself; bench.launch() starts the activity and the rule finds
     * whatever Compose content is on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own bench; app,
     * server and driver below only read from it.
     */
    private val bench = DriverBench()
    private val app get() = bench.app
    private val server get() = bench.server
    private val driver get() = bench.driver
    /**
     * Stays null until a test launches; the back-press test needs it to reach the activity through
     * onActivity.
     */
    private var screen: ActivityScenario<MainActivity>? = null

    @Before
    fun start() = StandInCamera.install()

    @After
    fun stop() {
        // The stores and the chat state are process-wide and outlive a test.
        driverChatStore.reset(app)
        staffDriverChatStore.reset(app)
        staffChatStore.reset(app)
        // Without this reset, a later test's wait for Open in openDriverChat could pass on the
        // previous test's state before its own gate has been checked.
        DriverChat.state.value = DriverChatGate.State.Unknown
        DeviceCamera.standIn = null
        bench.close()
    }

    // The stores' sends resume on the main looper, which Robolectric runs only when asked.
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) {
        // Idling before each check lets the work posted since the last poll run, so the condition
        // sees its result; after 10 s without success the test fails.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Reads nodes without asserting, so a missing text only means keep polling rather than an
     * immediate failure.
     */
    private fun waitFor(text: String) = until { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun shown(description: String) = compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()

    /**
     * The !! fails while the server holds no chat for the driver, which covers the staff test,
     * where the chat only comes into being once staff open it.
     */
    private fun messages() = server.driver(driver.id).chat!!.messages

    /** The bound driver's main screen, its chat action showing [badge]; the action opens the chat once the gate allows it, ready once photos can be sent. */
    private fun openDriverChat(badge: String? = null) {
        bench.bind()
        screen = bench.launch()
        until { DriverChat.state.value is DriverChatGate.State.Open && shown("Chat with the dispatcher") }
        // Waiting for the badge before entering makes sure the unread count was loaded, so its
        // later disappearance means something.
        badge?.let(::waitFor)
        compose.onNodeWithContentDescription("Chat with the dispatcher").performClick()
        // The Photo action is taken as the sign that the room is ready, since openDriverChat's
        // contract is that the room can send photos.
        until { shown("Photo") }
    }

    private fun sendPhoto() {
        compose.onNodeWithContentDescription("Photo").performClick()
        // The preview's button is found by its text, unlike send(), which uses the content
        // description "Send" of the text composer.
        waitFor("Send")
        compose.onNodeWithText("Send").performClick()
    }

    private fun send(text: String) {
        // onNode expects exactly one editable field, so a second text field on the chat screen
        // would make this throw.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    @Test
    fun driverReadsTheDispatcherAndSendsTextAndPhoto() {
        // The message is written before launch, so the chat starts with one unread message and its
        // action shows the badge "1".
        server.writeToDriver(driver.id, "Load at gate 3")
        openDriverChat(badge = "1")
        waitFor("Load at gate 3")

        send("On my way")
        // Delivery is judged on the server's record, not on the message's bubble in the room.
        until { messages().any { it.text == "On my way" } }
        sendPhoto()
        until { messages().any { it.kind == "photo" } }
        server.writeToDriver(driver.id, "Thanks")
        waitFor("Thanks")

        // Back on the main screen, the read chat's badge is gone.
        screen!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Show diagnostics")
        // Any other node whose text is exactly "1" would also fail this check, not just the badge.
        compose.onNodeWithText("1").assertDoesNotExist()
    }

    @Test
    fun photoSentWhileTheServerIsDownFailsAndGoesOutOnRetry() {
        // Opening the chat on the server lets the gate open with no message waiting, so no badge
        // is awaited.
        server.openDriverChat(driver.id)
        openDriverChat()
        // Nothing answers at this loopback address, so the photo's upload fails and the message is
        // marked Not sent.
        RetrofitClient.setBaseUrl("http://127.0.0.1:1/api/")
        sendPhoto()
        until { shown("Not sent") }

        RetrofitClient.setBaseUrl(bench.api)
        compose.onNodeWithContentDescription("Not sent").performClick()
        compose.onNodeWithText("Send again").performClick()
        until { messages().any { it.kind == "photo" } }
    }

    @Test
    fun aChatClosedByTheDispatchersShowsAsClosed() {
        // Opening the chat on the server first is what lets the gate reach Open.
        server.openDriverChat(driver.id)
        openDriverChat()
        // The room's poll finds the chat closed.
        server.closeDriverChat(driver.id)
        waitFor("This chat is closed.")
    }

    @Test
    fun staffReadTheirRoomAndOpenADriverChatThatDidNotExistYet() {
        // The plate is the label under which the driver's chat is listed for staff.
        server.assignVehicle(driver.id, "01A123BC")
        bench.staff()
        val room = server.addRoom("Dispatch")
        server.writeInRoom(room.id, "anna", "Morning all")
        screen = bench.launch()
        waitFor("Staff chat")
        compose.onNodeWithText("Staff chat").performClick()
        // A lone room opens by itself.
        waitFor("Morning all")

        compose.onNodeWithText("Driver chats").performClick()
        waitFor("01A123BC")
        // The driver had no chat on the server until staff open it here.
        compose.onNodeWithText("01A123BC").performClick()
        until { shown("Photo") }
        send("Hello from the office")
        // Matching on login checks that the message went out under the staff account from
        // bench.staff(), not as the driver.
        until { messages().any { it.text == "Hello from the office" && it.login == "olga" } }
    }
}
