/*
 * The signed-in staff home: it loads the home record, derives the directions and tabs the user may
 * see, and routes to tab content or to the accept and removal pages. Every reload works through an
 * integer counter used as a LaunchedEffect key. Bumping homeKey refetches the home, and each tab
 * receives its own counter as its refreshKey. Unread counts are seeded from each home response and
 * then updated by the tabs through callbacks. The chosen direction is saved in SharedPreferences,
 * so it persists across app launches.
 */
package com.dalvotra.app.ui.staff

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffClient
import com.dalvotra.app.data.api.StaffHomeDto
import com.dalvotra.app.data.api.StaffResult
import com.dalvotra.app.data.api.StaffSession
import com.dalvotra.app.domain.AppUpdate
import com.dalvotra.app.domain.StaffHome
import com.dalvotra.app.ui.chat.rememberChatCamera
import kotlinx.coroutines.launch

/** The prefs file of the staff home; the truck map keeps its choices there too. */
private const val HOME_PREFS = "staff_home"
/**
 * The saved value is Direction.name, written by the chips and read back through StaffHome.parse.
 */
private const val KEY_DIRECTION = "direction"

/** The home's tabs, each shown only when [StaffHomeDto.can] allows it. */
internal enum class StaffTab(val label: Int) {
    FEED(R.string.staff_tab_feed),
    DASHBOARD(R.string.staff_tab_dashboard),
    TRACKERS(R.string.staff_tab_trackers),
    CHAT(R.string.staff_tab_chat);

    /**
     * DASHBOARD is allowed by any one of four flags, and CHAT by either chat flag.
     */
    fun allowed(home: StaffHomeDto): Boolean = when (this) {
        FEED -> home.can.notifications
        DASHBOARD -> home.can.dashboard || home.can.route_board || home.can.mono || home.can.mono_only
        TRACKERS -> home.can.trackers
        CHAT -> home.can.chat || home.can.driver_chat
    }
}

/**
 * The staff home: GET admin/operator/home, the directions the user may watch, and the tabs
 * that [StaffHomeDto.can] allows with their unread badges. Tapping the open tab again reloads it.
 */
@Composable
internal fun StaffHomeScreen(
    context: Context,
    session: StaffSession.State,
    actions: TruckActions,
    requestScan: (Set<String>, (String) -> Unit) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The preferences are looked up once per composition lifetime, not on every recomposition.
    val prefs = remember { context.getSharedPreferences(HOME_PREFS, Context.MODE_PRIVATE) }
    var home by remember { mutableStateOf<StaffHomeDto?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Refresh counters: a new value reloads the home or the tab.
    var homeKey by remember { mutableIntStateOf(0) }
    var feedKey by remember { mutableIntStateOf(0) }
    var feedUnread by remember { mutableIntStateOf(0) }
    var dashboardKey by remember { mutableIntStateOf(0) }
    var chatKey by remember { mutableIntStateOf(0) }
    var trackersKey by remember { mutableIntStateOf(0) }
    // Accepting trackers or removing them at the destination, in place of the tabs until closed.
    var page by rememberSaveable { mutableStateOf<StaffPage?>(null) }
    var roomsUnread by remember { mutableIntStateOf(0) }
    var driversUnread by remember { mutableIntStateOf(0) }
    val requestPhoto = rememberChatCamera(context)
    // wanted is only the stored preference. StaffHome.selected below matches it against the
    // directions allowed now.
    var wanted by remember { mutableStateOf(StaffHome.parse(prefs.getString(KEY_DIRECTION, null))) }
    // The saved tab may name one that is no longer allowed. That case is handled by shown, not by
    // rewriting this value.
    var tab by rememberSaveable { mutableStateOf(StaffTab.FEED) }

    val update by AppUpdate.state.collectAsState()
    // The update check runs once per entry into composition, and the result arrives through
    // AppUpdate.state.
    LaunchedEffect(Unit) { AppUpdate.check(context) }

    // A successful load overwrites all three unread counts with the server's values. A failure
    // keeps the previous home and only sets the error.
    LaunchedEffect(homeKey) {
        when (val r = StaffClient.call(context) { home() }) {
            is StaffResult.Ok -> {
                home = r.value
                feedUnread = r.value.unread
                roomsUnread = r.value.chat_unread
                driversUnread = r.value.driver_chat_unread
                error = null
            }
            else -> error = staffMessage(context, r)
        }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(start = 16.dp, end = 4.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(session.name, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // Logout runs on this screen's coroutine scope.
            TextButton(onClick = { scope.launch { staffProfileLogout(context) } }) {
                Text(stringResource(R.string.staff_logout))
            }
        }
        Box(Modifier.padding(horizontal = 16.dp)) { StaffUpdateCard(context, update) }
        error?.let {
            Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error, fontSize = 15.sp)
        }
        val h = home
        // Until the first home loads, nothing below the header, update card and error is drawn.
        if (h == null) {
            if (error == null) Text(
                stringResource(R.string.staff_loading), Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            return@Column
        }
        // The direction list is built only from the home's permission flags, with toUlugchat taken
        // from can.dashboard.
        val directions = StaffHome.directions(
            routeBoard = h.can.route_board,
            toUlugchat = h.can.dashboard,
            trackers = h.can.trackers,
            mono = h.can.mono,
            monoOnly = h.can.mono_only,
        )
        // The direction may be null, and then the dashboard tab draws nothing.
        val direction = StaffHome.selected(directions, wanted)
        // The chips appear only when there is a choice. A tap updates wanted at once and saves the
        // name with apply, which writes to disk asynchronously.
        if (directions.size > 1) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                directions.forEach { d ->
                    FilterChip(
                        selected = d == direction,
                        onClick = {
                            wanted = d
                            prefs.edit().putString(KEY_DIRECTION, d.name).apply()
                        },
                        label = { Text(stringResource(directionLabel(d))) },
                    )
                }
            }
        }
        // Both pages bump homeKey through onChanged, so the counts and the page buttons refresh
        // after a change. The removal page also gets trackersKey as its refresh key.
        when (page) {
            StaffPage.ACCEPT -> StaffAcceptScreen(context, h, requestScan, onBack = { page = null }, onChanged = { homeKey++ })
            StaffPage.REMOVAL -> StaffUlugchatRemovalScreen(
                context, h.dest_kinds, trackersKey, requestScan, onBack = { page = null }, onChanged = { homeKey++ },
            )
            null -> {}
        }
        // While a page is open, the action buttons, tabs and tab content are all hidden.
        if (page != null) return@Column
        if (h.accept_warehouses.isNotEmpty() || h.destRemoveAllowed) {
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (h.accept_warehouses.isNotEmpty()) {
                    OutlinedButton(onClick = { page = StaffPage.ACCEPT }) { Text(stringResource(R.string.staff_accept_title)) }
                }
                if (h.destRemoveAllowed) {
                    OutlinedButton(onClick = { page = StaffPage.REMOVAL }) { Text(stringResource(R.string.staff_ulc_title)) }
                }
            }
        }
        // Tabs keep the enum's order. If none are allowed, nothing is drawn below the buttons.
        val tabs = StaffTab.entries.filter { it.allowed(h) }
        if (tabs.isEmpty()) return@Column
        // If the saved tab is not allowed, for example CHAT after the chat rights are removed, the
        // first allowed tab is shown. The saved value itself is kept, so it comes back if the
        // right returns.
        val shown = if (tab in tabs) tab else tabs.first()
        TabRow(selectedTabIndex = tabs.indexOf(shown)) {
            tabs.forEach { t ->
                val unread = when (t) {
                    StaffTab.FEED -> feedUnread
                    // The dashboard and trackers tabs never show a badge. Chat shows the sum of
                    // the rooms and drivers counts, uncapped.
                    StaffTab.DASHBOARD, StaffTab.TRACKERS -> 0
                    StaffTab.CHAT -> roomsUnread + driversUnread
                }
                Tab(
                    selected = t == shown,
                    onClick = {
                        if (t == shown) {
                            // A tap on the shown tab reloads the home and bumps that tab's own
                            // counter. A tap on another tab only switches to it.
                            homeKey++
                            when (t) {
                                StaffTab.FEED -> feedKey++
                                StaffTab.DASHBOARD -> dashboardKey++
                                StaffTab.TRACKERS -> trackersKey++
                                StaffTab.CHAT -> chatKey++
                            }
                        } else tab = t
                    },
                    text = {
                        BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) {
                            Text(stringResource(t.label))
                        }
                    },
                )
            }
        }
        when (shown) {
            StaffTab.FEED -> StaffFeedTab(context, feedKey, onUnread = { feedUnread = it })
            // The dashboard receives the counter of the DASHBOARD tab and the resolved direction,
            // and it is left empty when the direction is null.
            StaffTab.DASHBOARD -> direction?.let { StaffDashboardTab(context, it, dashboardKey, actions) }
            StaffTab.TRACKERS -> StaffTrackersTab(context, h, trackersKey, requestScan, onChanged = { homeKey++ })
            // The chat section receives both chat flags and both unread counts, each with its own
            // setter, so it can change the badge on the tab above.
            StaffTab.CHAT -> StaffChatSection(
                context, h.can.chat, h.can.driver_chat, chatKey, requestPhoto, roomsUnread, driversUnread,
                { roomsUnread = it }, { driversUnread = it },
            )
        }
    }
}

/** The screens the home opens in place of its tabs. */
private enum class StaffPage { ACCEPT, REMOVAL }

/**
 * The when is exhaustive with no else branch, so adding a Direction value fails to compile until
 * it has a label here.
 */
private fun directionLabel(d: StaffHome.Direction): Int = when (d) {
    StaffHome.Direction.INTERNATIONAL -> R.string.staff_dir_international
    StaffHome.Direction.DOMESTIC -> R.string.staff_dir_domestic
    StaffHome.Direction.MONO -> R.string.staff_dir_mono
    StaffHome.Direction.MONO_ROUTE -> R.string.staff_dir_mono_route
}
