/*
 * Checks that DeviceStatusReporter sends the phone's status, such as its camera permission, only
 * when it differs from what it last sent.
 */
package com.dalvotra.app.domain

import android.Manifest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceStatusReporterTest {
    private val bench = DriverBench()

    @After
    fun close() = bench.close()

    @Test
    fun theStatusIsSentOnlyWhenItChanged() = runBlocking {
        bench.bind()
        val onServer = bench.server.driver(bench.driver.id)
        DeviceStatusReporter.reportIfNeeded(bench.app)
        assertEquals(false, onServer.device?.get("perm_camera"))

        // Clearing the server's copy shows whether the next report, with nothing changed, sends
        // anything.
        onServer.device = null
        DeviceStatusReporter.reportIfNeeded(bench.app)
        assertNull(onServer.device)

        // Granting the camera permission changes the status, so this report goes out.
        shadowOf(bench.app).grantPermissions(Manifest.permission.CAMERA)
        DeviceStatusReporter.reportIfNeeded(bench.app)
        assertEquals(true, onServer.device?.get("perm_camera"))
    }
}
