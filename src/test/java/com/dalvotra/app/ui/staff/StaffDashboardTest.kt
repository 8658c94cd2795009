/*
 * Runs the staff dashboard through MainActivity against the bench's server and checks both the
 * screen and what reaches the map page. start seeds five slots, three trucks and one place name,
 * and openDashboard writes the "mono" right onto the first staff user before launching.
 * Robolectric's shadow WebView records loaded URLs and evaluated scripts instead of running them.
 * mapView therefore finds the one WebView in the window, and mapPayload calls onPageFinished
 * itself and parses the JSON passed to fleetMap.show.
 */
package com.dalvotra.app.ui.staff

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.dalvotra.app.domain.DriverBench
import com.dalvotra.app.domain.show
import com.dalvotra.app.ui.MainActivity
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The staff dashboard through MainActivity on a staff tablet's screen (a phone's leaves the
 * off-route group and the map card outside the lazy lists), against the stand-in server.
 */
@Config(qualifiers = "w600dp-h960dp")
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StaffDashboardTest {
    // Effects resume on the test's own dispatcher: a call's reply coming back on an IO thread
    // would otherwise run the next frame on that thread.
    @get:Rule
    val rule = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    /**
     * JUnit builds a new instance for each test, so every test gets its own bench; server and
     * context are getters that read through it.
     */
    private val bench = DriverBench()
    private val server get() = bench.server
    private val context get() = bench.app
    private lateinit var screen: ActivityScenario<MainActivity>

    @Before
    fun start() {
        // Five slots, each named the same as its id; "tas-dos" is the only one of kind "road".
        server.slots = listOf("tas" to "node", "tas-dos" to "road", "dos" to "node", "irk" to "node", "ulc" to "node")
            .map { (id, kind) -> mapOf("id" to id, "kind" to kind, "name" to id) }
        // UZ phone is listed first and CN second, so the call sheet's CN-first order must come
        // from the truck's country, not from this list.
        val driver = mapOf("name" to "Aziz", "phones" to listOf(
            mapOf("country" to "UZ", "phone" to "+998 90 111"), mapOf("country" to "CN", "phone" to "+86 139 222")))
        // Loaded, late and moving, at the coordinates given to addPlace below, so its detail shows
        // "Ulugqat, Xinjiang".
        server.boardTruck("01A111AA", slot = "ulc", warehouse = "Kashgar", fields = mapOf(
            "load" to "loaded", "lat" to 39.71, "lon" to 75.25, "country" to "CN", "driver" to driver,
            "stage" to "near", "late" to true, "moving" to true, "speed" to 60))
        // Empty and at stage "far" with no driver; the same slot as 01A111AA but the opposite
        // stage, which the China lane's stage filter splits.
        server.boardTruck("01C333CC", slot = "ulc", warehouse = "Kashgar", fields = mapOf(
            "load" to "empty", "lat" to 39.60, "lon" to 75.10, "country" to "CN", "stage" to "far"))
        // Slot "off" with off_km 12 is what the off-route group shows as "12 km off route ·
        // Standing". Counting loads: one loaded (01A111AA) and two empty (01C333CC, this one).
        server.boardTruck("01B222BB", slot = "off", fields = mapOf("load" to "empty", "off_km" to 12))
        server.addPlace(39.71, 75.25, "Ulugqat, Xinjiang")
        bench.staff()
    }

    /** Signed in, on the dashboard tab; without [mono] rights the route board comes first. */
    private fun openDashboard(mono: Boolean = false) {
        // The key is written even when false, so every test fixes the right before the activity
        // starts.
        server.staffUsers[0].can += ("mono" to mono)
        screen = bench.launch()
        // Waits for the tab label to appear before clicking it.
        rule.show("Dashboard")
        rule.onNodeWithText("Dashboard").performClick()
    }

    @After
    fun stop() {
        bench.close()
    }

    /**
     * Pre-order walk of the view and all its descendants.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun mapView(): WebView {
        var view: View? = null
        screen.onActivity { view = it.window.decorView }
        // single() throws on zero or several WebViews, so a missing or doubled map card fails the
        // test here.
        return views(view!!).filterIsInstance<WebView>().single()
    }

    /** The map page as loaded; once the page reports it has finished, the payload sent to it. */
    private fun mapPayload(): JSONObject {
        rule.waitForIdle()
        assertEquals("file:///android_asset/map/index.html", shadowOf(mapView()).lastLoadedUrl)
        var script: String? = null
        // The WebView is looked up again on each try, and onPageFinished is fired on the UI thread
        // until the last evaluated script is a fleetMap.show call or 5 s pass.
        rule.waitUntil(5_000) {
            val web = mapView()
            rule.runOnUiThread { shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl) }
            script = shadowOf(web).lastEvaluatedJavascript
            script?.startsWith("fleetMap.show(") == true
        }
        // "fleetMap.show({…})" becomes "{…}".
        return JSONObject(script!!.removePrefix("fleetMap.show(").removeSuffix(")"))
    }

    @Test
    fun routeBoardOpensTheTruckMapAndDialsTheDriver() {
        openDashboard()
        rule.show("Loaded: 1 · Empty: 2 · On the road: 2")
        rule.onNodeWithText("Tashkent").assertExists()
        // Expanding the group shows the off-route truck with its off_km distance.
        rule.onNodeWithText("Off route: 1").performClick()
        rule.onNodeWithText("12 km off route · Standing").assertExists()
        rule.onNodeWithText("Ulugchat").performClick()
        rule.onNodeWithText("01B222BB").assertDoesNotExist()

        rule.onNodeWithText("01A111AA").performClick()
        rule.show("Ulugqat, Xinjiang")
        rule.onNodeWithText("Driver: Aziz").assertExists()
        val payload = mapPayload()
        val truck = payload.getJSONObject("truck")
        assertEquals("osm", payload.getString("tiles"))
        assertEquals(listOf(39.71, 75.25, "01A111AA"), listOf(truck.getDouble("lat"), truck.getDouble("lon"), truck.getString("plate")))
        // Of the seeded trucks, only 01C333CC shares slot ulc with 01A111AA.
        assertEquals(1, payload.getJSONArray("peers").length())
        assertEquals(12, payload.getJSONArray("line").length())
        rule.onNodeWithText("Route").performClick()
        // The Route button must make the page fit the "line" layer.
        rule.waitUntil(5_000) { shadowOf(mapView()).lastEvaluatedJavascript == "fleetMap.fit(\"line\")" }
        // Both names the app evaluates, show and fit, must be exported on window.fleetMap by the
        // asset page.
        val page = context.assets.open("map/index.html").bufferedReader().use { it.readText() }
        assertTrue(page.contains("window.fleetMap = { show: show, fit: fit };"))

        // The phone of the country the truck stands in comes first.
        rule.onAllNodesWithContentDescription("Call").onLast().performClick()
        rule.show("+86 139 222")
        // A smaller top means higher on screen.
        assertTrue(rule.onNodeWithText("+86 139 222").fetchSemanticsNode().boundsInRoot.top <
            rule.onNodeWithText("+998 90 111").fetchSemanticsNode().boundsInRoot.top)
        rule.onNodeWithText("+86 139 222").performClick()
        // Robolectric records the intent instead of starting a dialer; schemeSpecificPart is the
        // number without the URI scheme.
        val dial = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("+86 139 222", dial.data?.schemeSpecificPart)
    }

    @Test
    fun chinaLaneListsTheStageAndShowsChinaTilesShifted() {
        openDashboard()
        rule.onNodeWithText("China – Ulugchat").performClick()
        rule.show("China to Ulugchat")
        // 01C333CC is at stage "far", so it is hidden until the Far stage is picked, after which
        // near-stage 01A111AA is hidden.
        rule.onNodeWithText("01C333CC").assertDoesNotExist()
        rule.onNodeWithText("Far").performClick()
        rule.onNodeWithText("01A111AA").assertDoesNotExist()

        rule.onNodeWithText("01C333CC").performClick()
        val payload = mapPayload()
        assertEquals("cn", payload.getString("tiles"))
        // For "cn" tiles the truck's latitude must differ from the seeded 39.60 by more than 1e-4,
        // unlike the unshifted "osm" case.
        assertNotEquals(39.60, payload.getJSONObject("truck").getDouble("lat"), 1e-4)
        assertEquals(0, payload.getJSONArray("line").length())
    }

    @Test
    fun monoViewShowsTheMonoLaneChipsAndOwnTrucks() {
        // Mono truck with no slot, carrying the service, pending and source-warehouse chips
        // checked below.
        server.boardTruck("03M444MM", warehouse = "Urumqi", mono = true, fields = mapOf(
            "stage" to "near", "service" to "mixed", "pending" to true, "from_wh" to "Kashgar"))
        // Empty with dest ulc and km_dest 40, which shows as "40 km to Ulugchat · Standing".
        server.ownTruck("02A555AA", "cargo", mapOf("load" to "empty", "dest" to "ulc", "km_dest" to 40))
        server.ownTruck("02B666BB", "wait", mapOf("mono_from" to "Kashgar", "mono_to" to "Osh"))
        openDashboard(mono = true)
        rule.onNodeWithText("Mono").performClick()
        rule.show("China to Ulugchat (mono)")
        rule.onNodeWithText("03M444MM").assertExists()
        rule.onNodeWithText("01A111AA").assertDoesNotExist()
        listOf("Mixed", "Pending", "from Kashgar").forEach { rule.onNodeWithText(it).assertExists() }

        rule.onNodeWithText("Empty to Ulugchat: 1 · Hired: 1 mono of 4").assertExists()
        rule.onNodeWithText("40 km to Ulugchat · Standing").assertExists()
        rule.onNodeWithText("Kashgar → Osh").assertExists()
    }
}
