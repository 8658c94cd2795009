package com.dalvotra.app.service

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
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
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, shown.size)
        assertEquals(StaffPush.CHANNEL_ID, shown[0].channelId)
        assertEquals("01A123BC left Osh", shown[0].extras.getString(NotificationCompat.EXTRA_TITLE))
    }
}
