package com.dalvotra.app.ui.staff

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dalvotra.app.data.api.RetrofitClient
import com.dalvotra.app.data.api.StaffDeviceKey
import com.dalvotra.app.data.api.StaffSession
import com.dalvotra.stub.FleetServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StaffAppTest {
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

    private val server = FleetServer()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun start() {
        RetrofitClient.setBaseUrl(server.start())
        server.addStaffUser("olga", "secret", "Olga Operator")
    }

    @After
    fun stop() {
        StaffSession.clear(context)
        server.stop()
    }

    private fun waitForText(text: String, shown: Boolean = true) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() == shown }

    private fun signIn(password: String) {
        rule.onNodeWithText("Password").performTextClearance()
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText("Sign in").performClick()
    }

    @Test
    fun loginIsBoundToAnApprovedTablet() {
        server.feedEvent("zone", "<b>01A123BC</b> entered Dostyk", plate = "01A123BC", zoneName = "Dostyk")
        StaffSession.loginRequested.value = true
        rule.setContent { StaffApp(context) }
        rule.onNodeWithText("Login").performTextInput("olga")
        signIn("wrong")
        waitForText("Wrong login or password.")
        signIn("secret")
        waitForText("This device is waiting for approval.")

        server.approveDevice(StaffDeviceKey.get(context))
        rule.onNodeWithText("Sign in").performClick()
        waitForText("Olga Operator")
        waitForText("01A123BC entered Dostyk")
        assertEquals(false, StaffSession.loginRequested.value)

        rule.onNodeWithText("Sign out").performClick()
        waitForText("Staff sign-in")
        assertEquals(emptyMap<String, String>(), server.sessions)
    }

    @Test
    fun feedFiltersSearchesLoadsMoreAndMarksSeen() {
        server.feedEvent("deviation", "Deviation of 01A123BC", plate = "01A123BC")
        repeat(54) { server.feedEvent("zone", "Zone event $it", plate = "10B${100 + it}CD", zoneName = "Dostyk") }
        server.feedEvent("deviation", "Old deviation of 01A123BC", plate = "01A123BC")
        server.sessions["staff-token"] = "olga"
        StaffSession.save(context, "staff-token", "Olga Operator", "operator")
        rule.setContent { StaffApp(context) }
        waitForText("Zone event 0")
        rule.onNodeWithText("56").assertExists()

        rule.onNodeWithText("Deviations").performClick()
        rule.onNodeWithText("Zone event 0").assertDoesNotExist()
        rule.onNodeWithText("Deviation of 01A123BC").assertExists()
        rule.onNodeWithText("All").performClick()

        // Cyrillic А and В in the plate: the loaded row matches at once, the server's search
        // brings the row beyond the first page.
        rule.onNode(hasSetTextAction()).performTextInput("01А123В")
        rule.onNodeWithText("Zone event 0").assertDoesNotExist()
        rule.onNodeWithText("Deviation of 01A123BC").assertExists()
        waitForText("Old deviation of 01A123BC")
        rule.onNodeWithContentDescription("Clear search").performClick()

        val list = rule.onNode(hasScrollToIndexAction())
        list.performScrollToNode(hasText("Mark all as read"))
        rule.onNodeWithText("Mark all as read").performClick()
        waitForText("56", shown = false)

        list.performScrollToNode(hasText("Load 50 more"))
        rule.onNodeWithText("Load 50 more").performClick()
        rule.waitUntil(5_000) {
            runCatching { list.performScrollToNode(hasText("Old deviation of 01A123BC")) }.isSuccess
        }
        assertNotNull(server.staffUsers[0].seenAt)
    }
}
