package com.dalvotra.app.ui.profile

import android.app.Application
import android.provider.Settings
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.os.LocaleListCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dalvotra.app.data.api.RetrofitClient
import com.dalvotra.app.data.api.StaffSession
import com.dalvotra.app.data.db.AppDatabase
import com.dalvotra.app.domain.AccessGate
import com.dalvotra.app.domain.AccessState
import com.dalvotra.app.domain.Repository
import com.dalvotra.app.domain.StaffText
import com.dalvotra.app.ui.MainActivity
import com.dalvotra.stub.Driver
import com.dalvotra.stub.FleetServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The profile through MainActivity's top bar, against the stand-in fleet server. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = FleetServer()
    private val driver = Driver(7, "", "", "1234-5678").apply { surname = "Karimov"; givenNames = "Aziz" }

    @Before
    fun registeredDriverOpensTheProfile() {
        RetrofitClient.setBaseUrl(server.start())
        server.drivers[driver.id] = driver
        server.approveDriver(driver.id)
        AccessGate.set(app, AccessState.Ok)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        runBlocking {
            Repository(app).rebind("1234-5678")
            val dao = AppDatabase.getInstance(app).driverRegistrationDao()
            dao.update(dao.get()!!.copy(docNumber = "FA1234567", phoneUz = "901234567"))
        }
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Profile").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Profile").performClick()
        show("Karimov")
    }

    @After
    fun stopServer() {
        server.stop()
        StaffSession.loginRequested.value = false
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }

    private fun show(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun uzPhones() = server.driver(driver.id).phones.filter { it["country"] == "UZ" }.map { it["phone"] }

    @Test
    fun showsNameAndDocumentAndSavesTheUzPhoneButRefusesTooFewDigits() {
        show("FA1234567")
        compose.onNodeWithText("🇺🇿 Uzbekistan number").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("12345")
        compose.onNodeWithText("Save numbers").performScrollTo().performClick()
        show("bad phone number 12345")
        assertEquals(emptyList<Any?>(), uzPhones())

        compose.onNodeWithText("🇺🇿 Uzbekistan number").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("935551122")
        compose.onNodeWithText("Save numbers").performScrollTo().performClick()
        show("Saved.")
        assertEquals(listOf("935551122"), uzPhones())
        assertEquals("935551122", runBlocking { Repository(app).getRegistration() }!!.phoneUz)
    }

    @Test
    fun anotherLanguageIsSavedOnTheServer() {
        compose.onNodeWithText("Language").performScrollTo().performClick()
        compose.onNodeWithText("O‘zbekcha").performClick()
        compose.waitUntil(10_000) { server.driver(driver.id).language == "uz" }
    }

    @Test
    fun deletionRequestShowsItsDateAndCanBeCancelledAndStaffEntryIsRequested() {
        compose.onNodeWithText("Delete account").performScrollTo().performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil(10_000) { server.driver(driver.id).deleteRequestedAt != null }
        show("Account deletion requested on ${StaffText.dayTime(server.driver(driver.id).deleteRequestedAt)}.")

        compose.onNodeWithText("Cancel deletion request").performScrollTo().performClick()
        show("Deletion request cancelled.")
        assertEquals(null, server.driver(driver.id).deleteRequestedAt)

        compose.onNodeWithText("Staff sign-in").performScrollTo().performClick()
        assertTrue(StaffSession.loginRequested.value)
    }
}
