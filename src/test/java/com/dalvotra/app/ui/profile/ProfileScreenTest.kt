package com.dalvotra.app.ui.profile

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
import com.dalvotra.app.data.api.StaffSession
import com.dalvotra.app.data.db.AppDatabase
import com.dalvotra.app.domain.DriverBench
import com.dalvotra.app.domain.Repository
import com.dalvotra.app.domain.StaffText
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

    private val bench = DriverBench()
    private val app get() = bench.app
    private val server get() = bench.server
    private val driver get() = bench.driver

    @Before
    fun registeredDriverOpensTheProfile() {
        driver.surname = "Karimov"
        driver.givenNames = "Aziz"
        bench.bind()
        runBlocking {
            val dao = AppDatabase.getInstance(app).driverRegistrationDao()
            // get()!! needs the row that bind() leaves in the database; copy keeps all its other
            // fields.
            dao.update(dao.get()!!.copy(docNumber = "FA1234567", phoneUz = "901234567"))
        }
        bench.launch()
        // The Profile action is awaited first, since clicking a node that isn't there yet would
        // fail at once.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Profile").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Profile").performClick()
        show("Karimov")
    }

    @After
    fun close() {
        bench.close()
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }

    private fun show(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Phones are maps; only the UZ entries' phone values are compared.
     */
    private fun uzPhones() = server.driver(driver.id).phones.filter { it["country"] == "UZ" }.map { it["phone"] }

    @Test
    fun showsNameAndDocumentAndSavesTheUzPhoneButRefusesTooFewDigits() {
        show("FA1234567")
        compose.onNodeWithText("🇺🇿 Uzbekistan number").performScrollTo().performClick()
        // Replacement swaps out the prefilled 901234567 entirely; typing would append to it.
        compose.onNode(hasSetTextAction()).performTextReplacement("12345")
        compose.onNodeWithText("Save numbers").performScrollTo().performClick()
        show("bad phone number 12345")
        // After the refused save, the server still holds no UZ phone for the driver.
        assertEquals(emptyList<Any?>(), uzPhones())

        compose.onNodeWithText("🇺🇿 Uzbekistan number").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("935551122")
        compose.onNodeWithText("Save numbers").performScrollTo().performClick()
        show("Saved.")
        assertEquals(listOf("935551122"), uzPhones())
        // The saved number must land in the local registration row as well as on the server.
        assertEquals("935551122", runBlocking { Repository(app).getRegistration() }!!.phoneUz)
    }

    @Test
    fun anotherLanguageIsSavedOnTheServer() {
        compose.onNodeWithText("Language").performScrollTo().performClick()
        compose.onNodeWithText("O‘zbekcha").performClick()
        // Polls the server's record, since the language reaches the server asynchronously.
        compose.waitUntil(10_000) { server.driver(driver.id).language == "uz" }
    }

    @Test
    fun deletionRequestShowsItsDateAndCanBeCancelledAndStaffEntryIsRequested() {
        compose.onNodeWithText("Delete account").performScrollTo().performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil(10_000) { server.driver(driver.id).deleteRequestedAt != null }
        // The expected text is built with the app's own formatter from the server's timestamp, so
        // it matches whatever format dayTime yields.
        show("Account deletion requested on ${StaffText.dayTime(server.driver(driver.id).deleteRequestedAt)}.")

        compose.onNodeWithText("Cancel deletion request").performScrollTo().performClick()
        show("Deletion request cancelled.")
        assertEquals(null, server.driver(driver.id).deleteRequestedAt)

        compose.onNodeWithText("Staff sign-in").performScrollTo().performClick()
        // The staff entry only raises this flag, which the test reads directly.
        assertTrue(StaffSession.loginRequested.value)
    }
}
