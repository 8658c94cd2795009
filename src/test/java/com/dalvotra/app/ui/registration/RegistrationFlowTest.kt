package com.dalvotra.app.ui.registration

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalvotra.app.data.api.RetrofitClient
import com.dalvotra.app.data.db.AppDatabase
import com.dalvotra.app.data.db.DriverRegistrationEntity
import com.dalvotra.app.domain.AccessGate
import com.dalvotra.app.domain.AccessState
import com.dalvotra.app.domain.JoinCodeStore
import com.dalvotra.app.domain.RegistrationWriteGate
import com.dalvotra.app.domain.Repository
import com.dalvotra.app.domain.show
import com.dalvotra.app.ui.MainActivity
import com.dalvotra.stub.Driver
import com.dalvotra.stub.FleetServer
import com.dalvotra.stub.StandInCamera
import com.dalvotra.stub.StandInOcr
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The registration wizard through MainActivity, against the stand-in fleet server. */
@RunWith(RobolectricTestRunner::class)
class RegistrationFlowTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = FleetServer()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: Activity

    @Before
    fun start() {
        RetrofitClient.setBaseUrl(server.start())
        AccessGate.set(app, AccessState.Ok)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f0c2a9e1d7b4c36")
        // The database outlives a test in Robolectric's sandbox; every test starts unregistered.
        runBlocking { AppDatabase.getInstance(app).driverRegistrationDao().clear() }
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun stop() {
        scenario.close()
        server.stop()
    }

    @Test
    fun driverRegistersWithAPassportPictureAndTheMainScreenOpensOnceApproved() {
        server.addJoinCode("FLEET-7")
        launch()
        // The current language's button in the list (the top bar's language button comes first).
        show("Choose language")
        compose.onAllNodesWithText("English").onLast().performScrollTo().performClick()
        // A wrong code is refused and the step stays.
        compose.onNode(hasSetTextAction()).performTextInput("WRONG")
        tap("Next")
        show("Wrong code.")
        compose.onNode(hasSetTextAction()).performTextReplacement("FLEET-7")
        tap("Next")
        type("China number", "13800000000")
        tap("Next")
        tap("Passport")
        tap("From gallery")
        answer { Intent().setData(Uri.fromFile(picture("passport.jpg"))) }
        show("Couldn't read the document from the photo.")
        type("Surname", "KARIMOV")
        type("Given names", "ALISHER")
        type("Document number", "FA1234567")
        type("Date of birth", "02031990")
        tap("Next")
        tap("Take a selfie")
        answer { request ->
            // The camera writes the file behind the app's content URI (files-path "registration/").
            val output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            picture("face.jpg").copyTo(File(app.filesDir, output.path!!), overwrite = true)
            null
        }
        tap("Submit")
        show("Registration sent")
        runSubmit()
        val driver = sent { it.documents.size == 2 }
        assertEquals(listOf("passport_main", "selfie"), driver.documents.map { it.kind }.sorted())
        assertEquals("KARIMOV", driver.surname)
        server.approveDriver(driver.id)
        checkStatus("Show diagnostics")
    }

    @Test
    fun rejectedDriverSeesTheReasonEditsAndSendsAgain() {
        server.addJoinCode("FLEET-7")
        // The join-code step kept the code it took.
        JoinCodeStore.save(app, "FLEET-7")
        runBlocking {
            Repository(app).saveRegistration(
                DriverRegistrationEntity(
                    surname = "KARIMOV", givenNames = "ALISHER", docNumber = "FA1234567", phoneUz = "901234567",
                    passportPhotoPath = picture("doc.jpg").path, selfiePhotoPath = picture("face.jpg").path, step = "Review",
                ),
                RegistrationWriteGate.generation,
            )
        }
        launch()
        tap("Submit")
        // The pending step asks for the notices of the decision; the driver allows them.
        compose.waitUntil(10_000) { shadowOf(activity).lastRequestedPermission != null }
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runSubmit()
        val driver = sent { it.documents.size == 2 }
        server.rejectDriver(driver.id, "The passport photo is blurred")
        checkStatus("Reason for rejection: The passport photo is blurred")
        tap("Edit and send again")
        // The fields again.
        show("Personal number")
        compose.onNode(hasSetTextAction() and hasText("KARIMOV")).performTextReplacement("KARIMOVA")
        tap("Next")
        tap("Submit")
        show("Registration sent")
        runSubmit()
        // Sent again with the driver's token and without the cleared join code: the same driver.
        sent { it.id == driver.id && it.surname == "KARIMOVA" && it.status == "pending" }
        server.approveDriver(driver.id)
        checkStatus("Show diagnostics")
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals("You're hired", notice.extras.getString(Notification.EXTRA_TITLE))
    }

    /** "I already have a profile" on the join-code step: the login code typed into its dialog binds the phone. */
    @Test
    fun driverWithAProfileBindsThePhoneFromTheJoinCodeStep() {
        server.drivers[7] = Driver(7, "", "", "1234-5678")
        server.approveDriver(7)
        server.addJoinCode("FLEET-7")
        launch()
        show("Choose language")
        compose.onAllNodesWithText("English").onLast().performScrollTo().performClick()
        tap("I already have a profile")
        show("Enter access code")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("1234-5678")
        tap("Link")
        show("Show diagnostics")
    }

    /** The passport's zone read off pictures (tesseract reads their pixels): the camera's frames and a gallery picture. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun passportZoneIsReadFromTheGalleryAndTheCamera() {
        val zone = "P<UZBTOSHMATOV<<BOBUR<KAMOLOVICH<<<<<<<<<<<<"
        val passport = document("passport.png", "TOSHMATOV", "BOBUR KAMOLOVICH", zone, "AC73142566UZB8704153M31092253150487123456748")
        // The birth date's check digit is wrong: that date never settles, so the camera doesn't take the zone as read.
        StandInCamera.picture = document("wrong.png", "TOSHMATOV", "BOBUR KAMOLOVICH", zone, "AC73142566UZB8704154M31092253150487123456748")
        scanFrom(DriverRegistrationEntity(docKind = "passport", step = "DocCamera"))
        show("3 of 4 read")
        tap("From gallery")
        answer { Intent().setData(Uri.fromFile(passport)) }
        show("Document read. Check the fields.")
        val filled = { row: DriverRegistrationEntity ->
            listOf(row.surname, row.givenNames, row.docNumber, row.birthDate, row.docExpiresOn) ==
                listOf("TOSHMATOV", "BOBUR KAMOLOVICH", "AC7314256", "1987-04-15", "2031-09-22")
        }
        registration(filled)
        // Back at the scan with the passport before the camera: all four settle and the photo is taken.
        StandInCamera.picture = passport
        tap("Back")
        registration { filled(it) && it.step == "Fields" && StandInCamera.taken.any { photo -> photo.name == "front.jpg" } }
    }

    /** The CN ID's front gives the number and the birth date, its back the expiry; both pictures come from the camera. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun chineseIdIsReadFromTheCamerasPicturesOfBothSides() {
        StandInCamera.picture = document("front.png", "姓名 张伟", "性别 男 民族 汉", "公民身份号码 110101199003074514")
        scanFrom(DriverRegistrationEntity(docKind = "cn_id", step = "DocCamera"))
        show("Point the camera at the back of the document.")
        StandInCamera.picture = document("back.png", "签发机关 北京市公安局", "有效期限 2015.03.01-2035.03.01")
        show("Personal number")
        registration { it.docNumber == "110101199003074514" && it.birthDate == "1990-03-07" && it.docBackPhotoPath.isNotEmpty() }
    }

    private fun scanFrom(row: DriverRegistrationEntity) {
        StandInOcr.install()
        StandInCamera.install()
        runBlocking { Repository(app).saveRegistration(row, RegistrationWriteGate.generation) }
        launch()
    }

    /** Waits until the saved registration fulfils [done], the screen's work (posted to the main thread) running meanwhile. */
    private fun registration(done: (DriverRegistrationEntity) -> Boolean) = compose.waitUntil(20_000) {
        compose.waitForIdle()
        done(runBlocking { Repository(app).getRegistration() }!!)
    }

    /** A document's picture: black [lines] on white, as a camera would take it flat. */
    private fun document(name: String, vararg lines: String): File = File(app.cacheDir, name).also { file ->
        val bitmap = Bitmap.createBitmap(1200, 100 + 70 * lines.size, Bitmap.Config.ARGB_8888)
        val paint = Paint().apply { textSize = 40f; typeface = Typeface.MONOSPACE; isAntiAlias = true }
        Canvas(bitmap).apply { drawColor(Color.WHITE) }.let { canvas ->
            lines.forEachIndexed { i, line -> canvas.drawText(line, 40f, 90f + 70f * i, paint) }
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    private fun show(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) {
        compose.show(text)
        // The steps scroll, the scan screen doesn't.
        compose.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    private fun type(label: String, value: String) {
        show(label)
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performScrollTo().performTextInput(value)
    }

    /**
     * The pending screen's button (below the summary) asks for the decision; [decided] shows. Its
     * poll may have brought the decision first and taken the button away. The click is the
     * button's own action, so it can't land on the button that a decision relabels meanwhile.
     */
    private fun checkStatus(decided: String) {
        runCatching { compose.onNodeWithText("Check status").performSemanticsAction(SemanticsActions.OnClick) }
        show(decided)
    }

    /** The submit the app queued runs: the phone is online. */
    private fun runSubmit() {
        val work = WorkManager.getInstance(app)
        compose.waitUntil(10_000) { work.getWorkInfosForUniqueWork("registration_submit").get().any { !it.state.isFinished } }
        val pending = work.getWorkInfosForUniqueWork("registration_submit").get().first { !it.state.isFinished }
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(pending.id)
    }

    /** The driver the stand-in holds once [done] holds for it. */
    private fun sent(done: (Driver) -> Boolean): Driver {
        compose.waitUntil(10_000) { server.drivers.values.any(done) }
        return server.drivers.values.first(done)
    }

    /** Answers the activity the app started for a result (gallery, camera) as the system would. */
    private fun answer(result: (Intent) -> Intent?) {
        compose.waitUntil(10_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result(started.intent))
        compose.waitForIdle()
    }

    /** A plain JPEG standing for a photo. */
    private fun picture(name: String): File = File(app.cacheDir, name).also { file ->
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }
}
