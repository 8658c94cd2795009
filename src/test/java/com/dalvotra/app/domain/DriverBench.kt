package com.dalvotra.app.domain

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalvotra.app.data.api.RetrofitClient
import com.dalvotra.app.data.api.StaffSession
import com.dalvotra.app.data.db.AppDatabase
import com.dalvotra.app.ui.MainActivity
import com.dalvotra.stub.Driver
import com.dalvotra.stub.FleetServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals

/**
 * One phone and the stand-in server for the domain tests: a fresh database and access gate (the
 * process-wide objects outlive a test in Robolectric's sandbox), a test WorkManager, and driver 7
 * bound to this phone with its login code.
 */
class DriverBench {
    val app: Application = ApplicationProvider.getApplicationContext()
    val server = FleetServer()
    val driver = Driver(7, "", "", "1234-5678")
    val api: String = server.start()

    init {
        forgetDatabase()
        AccessGate::class.java.getDeclaredField("core").apply { isAccessible = true }.set(AccessGate, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        RetrofitClient.setBaseUrl(api)
        // A phone always has an ANDROID_ID; Robolectric's is empty until set.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        server.drivers[driver.id] = driver
        server.approveDriver(driver.id)
    }

    fun bind() = assertEquals(
        Repository.RebindResult.Bound("approved"), runBlocking { Repository(app).rebind(driver.loginCode) },
    )

    /** Olga, an operator of the stand-in; when [signedIn], her session is this tablet's. */
    fun staff(signedIn: Boolean = true) {
        server.addStaffUser("olga", "secret", "Olga Operator")
        if (!signedIn) return
        server.sessions["staff-token"] = "olga"
        StaffSession.save(app, "staff-token", "Olga Operator", "operator")
    }

    /** Lets the work tagged [tag] run (its network constraint met) and waits until it has ended. */
    fun runWork(tag: String): WorkInfo.State {
        val work = WorkManager.getInstance(app)
        val id = work.getWorkInfosByTag(tag).get().single { !it.state.isFinished }.id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            val state = work.getWorkInfoById(id).get()!!.state
            if (state.isFinished || state == WorkInfo.State.ENQUEUED && work.getWorkInfoById(id).get()!!.runAttemptCount > 0) return state
            Thread.sleep(50)
        }
        error("work $tag did not end")
    }

    /** Launches MainActivity; [close] ends it, so no screen of this test runs into the next. */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { screens += it }

    private val screens = mutableListOf<ActivityScenario<MainActivity>>()

    fun close() {
        screens.forEach { it.close() }
        StaffSession.clear(app)
        StaffSession.loginRequested.value = false
        server.stop()
        AppDatabase.getInstance(app).close()
        forgetDatabase()
    }

    private fun forgetDatabase() =
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
}

/** Waits until a node with exactly [text] is [shown], or gone. */
fun ComposeTestRule.show(text: String, shown: Boolean = true) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown }

/** Clicks [text] once it is shown, scrolled into view where it can be. */
fun ComposeTestRule.click(text: String) {
    show(text)
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
}
