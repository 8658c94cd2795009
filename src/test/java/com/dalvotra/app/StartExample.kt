package com.dalvotra.app

import android.app.Activity
import android.app.Application
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.dalvotra.app.domain.Repository
import com.dalvotra.stub.Driver
import kotlinx.coroutines.runBlocking
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.dalvotra.app.data.api.RetrofitClient
import com.dalvotra.app.ui.MainActivity
import com.dalvotra.stub.FleetServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way a phone would (Robolectric is the host here): the stand-in fleet server
 * runs on loopback, the app points at it, MainActivity starts, the driver allows location as a
 * person does, and the screen is written to target/start-*.png.
 *
 *     mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartExample {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    @Test
    fun start() {
        val server = FleetServer()
        RetrofitClient.setBaseUrl(server.start())
        // The phone (Robolectric's ANDROID_ID is empty until set) is bound to an approved driver with
        // the login code the dispatcher gave, as in the app's rebind dialog.
        val app = ApplicationProvider.getApplicationContext<Application>()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        server.drivers[7] = Driver(7, "", "", "1234-5678")
        server.approveDriver(7)
        runBlocking { Repository(app).rebind("1234-5678") }
        lateinit var activity: Activity
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // The first frame comes later than the launch: the picture waits for the location onboarding.
        show("Allow location access")
        screenshot(activity, "start-1-first.png")
        tap("Allow location access")
        tap("Continue")
        answerPermissionDialog(activity)
        tap("Allow all the time")
        answerPermissionDialog(activity)
        screenshot(activity, "start-2-main.png")
        server.stop()
    }

    private fun show(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        show(text)
        compose.onAllNodesWithText(text).onLast().performClick()
        compose.waitForIdle()
    }

    /** The system's permission dialog, answered "Allow". */
    private fun answerPermissionDialog(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        // The system dialog covered the screen; the app comes back to the front.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
    }

    private fun screenshot(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/$name").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
