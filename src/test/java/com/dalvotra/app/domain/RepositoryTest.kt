/*
 * Runs Repository end to end against the test FleetServer. The registration worker uploads a saved
 * draft with its photos, and the location worker uploads saved points. Syncs that fail after a
 * revoked token or a dismissal move AccessGate to the matching state. Each worker is started
 * through its own call and then released by DriverBench.runWork, which meets its network
 * constraint and waits for the run to end.
 */
package com.dalvotra.app.domain

import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkInfo
import com.dalvotra.app.R
import com.dalvotra.app.data.db.AppDatabase
import com.dalvotra.app.data.db.DriverRegistrationEntity
import com.dalvotra.app.service.LocationTrackingService
import com.dalvotra.app.service.LocationSyncWorker
import com.dalvotra.app.service.RegistrationSyncWorker
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val bench = DriverBench()
    private val app = bench.app
    private val repo get() = Repository(app)

    @After
    fun close() = bench.close()

    /**
     * Writes 64 bytes to a file under filesDir and returns the path the draft stores.
     */
    private fun photo(name: String) = File(app.filesDir, name).apply { writeBytes(ByteArray(64) { it.toByte() }) }.path

    @Test
    fun registrationIsSubmittedWithItsPhotosAndTheApprovalIsAnnounced() = runBlocking {
        val draft = DriverRegistrationEntity(
            status = "pending", surname = "TESTOV", givenNames = "IVAN", docNumber = "AB1234567",
            phoneUz = "+998901234567", passportPhotoPath = photo("passport.jpg"), selfiePhotoPath = photo("selfie.jpg"),
        )
        // saveRegistration takes the current RegistrationWriteGate.generation and reports whether
        // the draft was written.
        assert(repo.saveRegistration(draft, RegistrationWriteGate.generation))

        RegistrationSyncWorker.submitNow(app)
        assertEquals(WorkInfo.State.SUCCEEDED, bench.runWork("registration_sync"))
        val sent = repo.getRegistration()!!
        // The upload created a new driver on the server, found by the id the phone saved after
        // submitting.
        val onServer = bench.server.driver(sent.serverId!!)
        assertEquals(listOf("passport_main", "selfie"), onServer.documents.map { it.kind })
        // The number is sent with the country UZ beside it.
        assertEquals(listOf(mapOf("country" to "UZ", "phone" to "+998901234567")), onServer.phones)
        assertEquals(true to true, sent.passportUploaded to sent.selfieUploaded)

        bench.server.approveDriver(onServer.id)
        // After approval a status refresh returns true, stores approved and posts exactly one
        // notification.
        assert(repo.refreshRegistrationStatus("push"))
        assertEquals("approved", repo.getRegistration()!!.status)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.notif_hired), shadowOf(shown).contentTitle)
    }

    @Test
    fun capturedPointsGoUpInABatchAndAreMarkedSynced() = runBlocking {
        bench.bind()
        repo.saveLocation(null, 41.31, 69.24, 5f, 1_700_000_000_000)
        // A point with no accuracy is still saved and sent.
        repo.saveLocation(null, 41.32, 69.25, null, 1_700_000_060_000)

        LocationSyncWorker.syncNow(app)
        assertEquals(WorkInfo.State.SUCCEEDED, bench.runWork("location_sync"))
        val points = bench.server.driver(bench.driver.id).points
        assertEquals(listOf(41.31, 41.32), points.map { it.latitude })
        // Each point carries its own client id.
        assertEquals(2, points.mapNotNull { it.clientId }.toSet().size)
        assertEquals(0, AppDatabase.getInstance(app).locationDao().getUnsyncedCount())
    }

    @Test
    fun aLostTokenAndADismissalCloseAccessAndTheDismissalStopsTracking() = runBlocking {
        bench.bind()
        repo.saveLocation(null, 41.31, 69.24, 5f, 1_700_000_000_000)
        bench.server.revokeToken(bench.driver.id)
        assertFalse(repo.syncLocations())
        assertEquals(AccessState.TokenLost, AccessGate.state(app))

        bench.bind()
        bench.server.dismissDriver(bench.driver.id, "Documents expired")
        // Drops the intents started so far, so the next started service checked below comes from
        // the dismissal.
        shadowOf(app).clearStartedServices()
        assertFalse(repo.syncLocations())
        assertEquals(AccessState.Dismissed("Documents expired"), AccessGate.state(app))
        assertEquals(LocationTrackingService.ACTION_ABORT_TRACKING, shadowOf(app).nextStartedService.action)
        // Neither failed sync removed the saved point.
        assertEquals(1, AppDatabase.getInstance(app).locationDao().getUnsyncedCount())
    }
}
