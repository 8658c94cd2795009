/*
 * Checks TripRepository's queue of trip actions. Actions enqueued while calls fail stay pending,
 * then go out in order through the trip sync worker. A rejected action leaves the queue, and its
 * message is kept. A loading report sends its photos under the trip the server names. @Before
 * binds the phone, so every test runs as the approved driver.
 */
package com.dalvotra.app.domain

import androidx.work.WorkInfo
import com.dalvotra.app.data.api.RetrofitClient
import com.dalvotra.app.service.TripSyncWorker
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TripRepositoryTest {
    private val bench = DriverBench()
    private val app = bench.app
    private val trips get() = TripRepository(app)

    @Before
    fun bind() = bench.bind()

    @After
    fun close() = bench.close()

    @Test
    fun actionsQueuedOfflineGoOutInOrderAndARejectionIsKept() = runBlocking {
        val trip = bench.server.assignTrip(bench.driver.id)
        // Points the client at loopback port 9 so calls fail, as if offline.
        RetrofitClient.setBaseUrl("http://127.0.0.1:9/api/")
        for (action in listOf("start", "complete", "unload")) assert(trips.enqueue(action, trip.id, 41.3, 69.2))
        assertFalse(trips.flush())
        assertEquals(3, trips.pending().size)

        RetrofitClient.setBaseUrl(bench.api)
        TripSyncWorker.syncNow(app)
        assertEquals(WorkInfo.State.SUCCEEDED, bench.runWork("trip_sync"))
        // The server refuses complete while the trip is in_transit, yet unload, queued after it,
        // is still sent.
        assertEquals(listOf("start", "unload"), trip.events.map { it["action"] })
        assertEquals("unloaded", trip.stage)
        assertEquals("cannot complete at in_transit", trips.lastRejection())
        assertEquals(0, trips.pending().size)
    }

    @Test
    fun loadingPhotosGoOutUnderTheTripThatTheLoadingReplyNames() = runBlocking {
        val photos = listOf("cargo", "seal").map { kind ->
            kind to File(app.filesDir, "$kind.jpg").apply { writeBytes(ByteArray(32) { 1 }) }.path
        }
        // No trip was assigned, so the single trip the server holds afterwards is the one the
        // loading reply named.
        assert(trips.reportLoading(photos, 41.3, 69.2))
        assert(trips.flush())
        val trip = bench.server.driver(bench.driver.id).trips.single()
        assertEquals("loading_reported", trip.stage)
        assertEquals(listOf("cargo", "seal"), trip.documents.map { it.kind })
    }
}
