/*
 * Checks that StaffPush.show posts staff notifications on its own channel. Also checks that
 * FleetMessagingService.onNewToken sends a new push token both for the bound driver and for the
 * signed-in staff user.
 */
package com.dalvotra.app.service

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.dalvotra.app.domain.DriverBench
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StaffPushTest {
    @Test
    fun monoDepartureIsShownOnTheStaffChannelOncePerTrip() {
        val context: Context = ApplicationProvider.getApplicationContext()
        StaffPush.show(context, "12345", "01A123BC left Tashkent", "Mono route to Osh")
        StaffPush.show(context, "7345", "01A123BC left Osh", null)
        StaffPush.show(context, "12346", null, "no title")
        // Of the three calls, only the second's notification remains: the untitled call adds none,
        // and the first does not stay beside the second.
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, shown.size)
        assertEquals(StaffPush.CHANNEL_ID, shown[0].channelId)
        assertEquals("01A123BC left Osh", shown[0].extras.getString(NotificationCompat.EXTRA_TITLE))
    }

    @Test
    fun aNewTokenGoesToTheDriverAndToTheSignedInStaffUser() {
        val bench = DriverBench()
        // The bench is built inside this test and closed in finally, since the class has no @After
        // and the first test needs no bench.
        try {
            bench.bind()
            bench.staff()
            Robolectric.buildService(FleetMessagingService::class.java).create().get().onNewToken("token-2")
            val end = System.currentTimeMillis() + 10_000
            // The token goes out in the background, so this polls for up to 10 s until both
            // records hold one.
            while (bench.server.driver(bench.driver.id).pushToken == null || bench.server.staffUsers[0].pushToken == null) {
                check(System.currentTimeMillis() < end) { "the token did not reach the server" }
                Thread.sleep(50)
            }
            assertEquals("token-2" to "token-2", bench.server.driver(bench.driver.id).pushToken to bench.server.staffUsers[0].pushToken)
        } finally {
            bench.close()
        }
    }
}
