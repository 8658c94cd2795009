/*
 * Exercises AppDatabase under Robolectric. One test sends a row through each of four DAOs on a new
 * install. The other turns a new file back into the version 9 shape and checks that reopening
 * migrates it with the old row kept.
 */
package com.dalvotra.app.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** getInstance keeps one database per process; each test starts from a new file. */
    @After
    fun forgetInstance() {
        AppDatabase.getInstance(context).close()
        // Clearing the static INSTANCE field by reflection makes the next getInstance call build a
        // new database object instead of returning the closed one.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun freshInstallStoresAndReadsBackARowInEachDao() = runBlocking {
        val db = AppDatabase.getDatabase(context)

        val locations = db.locationDao()
        val pointId = locations.insertLocation(
            LocationEntity(rideId = 7, latitude = 41.3, longitude = 69.2, accuracy = null, timestamp = 1_000L, deviceId = "device_1")
        )
        assertEquals(listOf(41.3), locations.getUnsyncedLocations().map { it.latitude })
        // insertLocation returns a Long id but markAsSynced takes Ints; the row is still stored,
        // so the unsynced count reaches 0 before the total does.
        locations.markAsSynced(listOf(pointId.toInt()))
        assertEquals(0, locations.getUnsyncedCount())
        locations.deleteLocationsByIds(listOf(pointId))
        assertEquals(0, locations.getTotalCount())

        val registration = db.driverRegistrationDao()
        registration.insert(DriverRegistrationEntity(surname = "TESTOV", serverId = 5))
        registration.applyServerState("pending", null, "", 2_000L)
        val stored = registration.get()!!
        assertEquals("TESTOV" to "pending", stored.surname to stored.status)

        val outbox = db.tripOutboxDao()
        val startId = outbox.insert(TripOutboxEntity(action = "start", occurredAt = 3_000L))
        // The start row was inserted with no trip; after assignTrip(42) and one failure, it must
        // read trip 42, attempts 1 and the given error.
        outbox.assignTrip(42)
        outbox.failed(startId, "timeout")
        val queued = outbox.all().single()
        assertEquals(Triple(42, 1, "timeout"), Triple(queued.tripId, queued.attempts, queued.lastError))
        outbox.delete(startId)
        assertEquals(emptyList<TripOutboxEntity>(), outbox.all())

        val rides = db.rideDao()
        // A ride given only a device, driver and start time is the one getActiveRide returns for
        // that device.
        val rideId = rides.insertRide(RideEntity(deviceId = "device_1", driverName = "Testov", startTime = 4_000L)).toInt()
        assertEquals(rideId, rides.getActiveRide("device_1")?.id)
    }

    @Test
    fun version9DatabaseMigratesTo10() = runBlocking {
        // Builds a version 9 file: the version 10 schema less the columns and table that 9→10 adds.
        AppDatabase.getInstance(context).driverRegistrationDao().get()
        // The get call makes getInstance create the current schema on disk; closing and clearing
        // here lets SQLite edit that file directly.
        forgetInstance()
        SQLiteDatabase.openDatabase(context.getDatabasePath("fleet_tracker_db").path, null, SQLiteDatabase.OPEN_READWRITE).use { old ->
            for (column in listOf("step", "photoMissing", "errorCode", "licenseCategories")) {
                old.execSQL("ALTER TABLE driver_registration DROP COLUMN $column")
            }
            old.execSQL("DROP TABLE rides")
            old.execSQL(
                "INSERT INTO driver_registration (id, status, language, docKind, surname, givenNames, docNumber, docCountry, " +
                    "birthDate, sex, docExpiresOn, personalNumber, filledFrom, editedByDriver, phoneCn, phoneUz, phoneKg, " +
                    "passportPhotoPath, selfiePhotoPath, passportUploaded, selfieUploaded, docBackPhotoPath, docBackUploaded, " +
                    "serverId, rejectionReason, submitError, submitErrorFatal, createdAt, updatedAt, submittedAt) " +
                    "VALUES (1, 'pending', 'ru', 'passport', 'TESTOV', 'ALISHER', 'AB1234567', 'UZB', '1990-01-15', 'M', " +
                    "'2030-05-20', '', 'mrz', 0, '', '', '', '', '', 1, 1, '', 0, 9, '', '', 0, 1, 1, NULL)"
            )
            // Setting the file's user version to 9 means the next open sees version 9 and has to
            // migrate it to 10.
            old.version = 9
        }

        val db = AppDatabase.getInstance(context)
        val registration = db.driverRegistrationDao().get()!!
        // The columns the migration adds come back as empty strings on the old row, and the
        // surname inserted at version 9 is kept.
        assertEquals(listOf("TESTOV", "", ""), listOf(registration.surname, registration.step, registration.licenseCategories))
        // The rides table dropped above exists again, so this query returns null instead of
        // failing.
        assertNull(db.rideDao().getActiveRide("device_1"))
    }
}
