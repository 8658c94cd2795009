/*
 * Drives AppUpdate against the test FleetServer. check decides whether a published build is
 * offered. update downloads it, moves the shared AppUpdate.state to Installing and opens the
 * system installer. A mandatory update's dialog cannot be put off.
 */
package com.dalvotra.app.domain

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.espresso.Espresso.pressBack
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val bench = DriverBench()
    private val app = bench.app

    @After
    fun close() = bench.close()

    @Test
    fun onlyANewerBuildIsOfferedAndItsDownloadGoesToTheInstaller() = runBlocking {
        bench.server.publishApp(99, "1.99-direct", ByteArray(16))
        // A build numbered 99 is not offered; 100, published next, is.
        assertEquals(false, AppUpdate.check(app))
        assertEquals(AppUpdate.State.None, AppUpdate.state.value)

        // Byte values run 0 to 250 and wrap, a pattern that never lines up with a power-of-two
        // block, so a chunk saved at the wrong offset fails the byte comparison below.
        val apk = ByteArray(300_000) { (it % 251).toByte() }
        bench.server.publishApp(100, "2.0-direct", apk, notes = "Faster sync")
        assertEquals(true, AppUpdate.check(app))
        AppUpdate.update(app)
        // update returns before the download ends, so this loop polls for up to 10 s until the
        // state is Installing.
        val end = System.currentTimeMillis() + 10_000
        while (AppUpdate.state.value !is AppUpdate.State.Installing && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("2.0", AppUpdate.shortName((AppUpdate.state.value as AppUpdate.State.Installing).update.versionName))

        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.dalvotra.app.updates/updates/update.apk", install.data.toString())
        assertArrayEquals(apk, File(app.filesDir, "updates/update.apk").readBytes())
        // Starting the installer alone is not reported as a finished install.
        assertEquals(false, AppUpdate.takeJustInstalled(app))
    }

    @Test
    fun aMandatoryUpdateOffersOnlyUpdateNowAndStaysUp() {
        bench.bind()
        bench.server.publishApp(100, "2.0-direct", ByteArray(16), mandatory = true)
        bench.launch()
        compose.click("Show diagnostics")
        compose.click("Check for updates")
        compose.show("Update now")
        // Only Update now is offered, and the Back press below leaves the dialog up.
        compose.onNodeWithText("Later").assertDoesNotExist()
        pressBack()
        compose.onNodeWithText("Update now").assertExists()
    }
}
