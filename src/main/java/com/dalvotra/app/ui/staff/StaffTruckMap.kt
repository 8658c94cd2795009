/*
 * Shows one truck on a web map with its peers, a bottom info card and a way to phone its driver.
 * StaffTruckMap holds the view state: tile source and satellite mode saved in shared preferences,
 * the peers toggle, the measured card height and a fit counter. It turns them into one JSON
 * payload string that MapWeb passes to fleetMap.show in a bundled page once that page has finished
 * loading. Fit requests from the card reach the page separately through fleetMap.fit. For trucks
 * outside UZ and KG, an address is looked up through StaffClient. CallButton and CallSheet list
 * the truck's phones and open the dialer.
 */
package com.dalvotra.app.ui.staff

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.SatelliteAlt
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.dalvotra.app.BuildConfig
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffClient
import com.dalvotra.app.data.api.StaffResult
import com.dalvotra.app.domain.StaffHome
import com.dalvotra.app.domain.TruckMap
import java.io.ByteArrayInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps three country codes to localized names; any other code, null included, gives null, so
 * callers leave the country out.
 */
@Composable
private fun countryName(country: String?): String? = when (country) {
    "UZ" -> stringResource(R.string.staff_country_uz)
    "KG" -> stringResource(R.string.staff_country_kg)
    "CN" -> stringResource(R.string.staff_country_cn)
    else -> null
}

/**
 * Round call button; with no phones it is drawn greyed out and a tap shows a toast instead of
 * calling onCall, otherwise the tap hands the truck to onCall.
 */
@Composable
fun CallButton(truck: MapTruck, onCall: (MapTruck) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Computed once per composition and drives the background, border, icon tint and click
    // behaviour together.
    val noPhone = truck.phones().isEmpty()
    Box(
        modifier = modifier
            .size(42.dp)
            .clip(CircleShape)
            .background(
                if (noPhone) MaterialTheme.colorScheme.surfaceVariant
                else MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
                    .compositeOver(MaterialTheme.colorScheme.surface)
            )
            .border(
                1.5.dp,
                if (noPhone) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.primary,
                CircleShape,
            )
            .clickable(role = Role.Button) {
                if (noPhone) Toast.makeText(context, context.getString(R.string.staff_call_none), Toast.LENGTH_LONG).show()
                else onCall(truck)
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Filled.Call,
            contentDescription = stringResource(R.string.staff_call),
            modifier = Modifier.size(20.dp),
            tint = if (noPhone) Color(0xFFB4BDCA) else MaterialTheme.colorScheme.primary,
        )
    }
}

/**
 * Bottom sheet with one row per phone of the truck; a tap opens the dialer for that number and
 * closes the sheet. With an empty phone list only the title, hint and close button remain.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallSheet(truck: MapTruck, onClose: () -> Unit) {
    val context = LocalContext.current
    val phones = truck.phones()
    ModalBottomSheet(onDismissRequest = onClose, containerColor = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The title falls back to the plate when there is no driver or the name is blank.
            Text(truck.driver?.name?.ifBlank { null } ?: truck.plate, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // listOfNotNull drops the country part when countryName returns null, so the separator
            // only appears when both parts exist; a known country gives "truck text · country
            // text", an unknown one only the truck text.
            val hint = listOfNotNull(
                stringResource(R.string.staff_call_truck, truck.plate),
                countryName(truck.country)?.let { stringResource(R.string.staff_call_now, it) },
            ).joinToString(" · ")
            Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            phones.forEach { phone ->
                Surface(
                    onClick = { dial(context, phone.phone); onClose() },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    // The number marked as "here" is highlighted.
                    color = if (phone.here) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
                        .compositeOver(MaterialTheme.colorScheme.surface) else MaterialTheme.colorScheme.surface,
                    border = BorderStroke(if (phone.here) 1.5.dp else 1.dp, if (phone.here) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline),
                ) {
                    Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                        Text(
                            phone.phone,
                            color = if (phone.here) MaterialTheme.colorScheme.primary else Color.Unspecified,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
            TextButton(onClick = onClose, modifier = Modifier.fillMaxWidth().height(44.dp)) { Text(stringResource(R.string.close)) }
        }
    }
}

/**
 * ACTION_DIAL only opens the dialer with the number filled in; it places no call. NEW_TASK lets
 * the activity start from a context that is not an activity. When no app handles the intent, a
 * toast is shown instead of throwing.
 */
private fun dial(context: android.content.Context, phone: String) {
    try {
        context.startActivity(
            Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, context.getString(R.string.staff_call_failed), Toast.LENGTH_LONG).show()
    }
}

@Composable
fun StaffTruckMap(
    request: TruckMapRequest,
    onCall: (MapTruck) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val truck = request.truck
    val international = request.direction == StaffHome.Direction.INTERNATIONAL
    val prefs = remember { context.getSharedPreferences(MAP_PREFS, android.content.Context.MODE_PRIVATE) }
    // The saved name is read back through TruckMap.parse, the same name that the source switch
    // writes.
    var source by remember { mutableStateOf(TruckMap.parse(prefs.getString(MAP_SOURCE, null))) }
    var satellite by remember { mutableStateOf(prefs.getBoolean(MAP_SATELLITE, false)) }
    // The source actually drawn and highlighted in the switch is derived from the saved choice and
    // the direction, so it can differ from source.
    val shownSource = TruckMap.source(source, request.direction)
    // Survives configuration changes; source and satellite need no saving here since they are
    // reloaded from preferences.
    var peersOn by rememberSaveable { mutableStateOf(true) }
    // Height of the bottom card in dp (plus margin); 0 until it has been measured.
    var cardDp by remember { mutableStateOf(0) }
    // Sent to the page as "keep": redraw without moving the camera.
    var keepView by remember { mutableStateOf(false) }
    // Counter and key of the last fit request. The counter starts at 0, so no fit is sent until
    // the card asks. Each request bumps it, so repeating the same key still makes a new value:
    // (0,"") then onFit("a") gives (1,"a"), and again gives (2,"a").
    var fit by remember { mutableStateOf(0 to "") }
    // The route line is read from assets only for international trucks and only again when that
    // flag changes.
    val track = remember(international) { if (international) routeLine(context) else emptyList() }
    // The address is looked up only for trucks with a point outside UZ and KG.
    val lookUpAddress = truck.hasPoint && truck.country != "UZ" && truck.country != "KG"
    // Used as produceState keys, so the lookup restarts when the coordinates change.
    val lat = truck.lat
    val lon = truck.lon
    // Starts as Loading only when a lookup will really run, so the card never shows a spinner for
    // UZ, KG or trucks without a point.
    val address by produceState<PlaceState>(if (lookUpAddress) PlaceState.Loading else PlaceState.None, lat, lon) {
        // Copied into locals so the null checks below smart-cast them to non-null for lookupPlace.
        val pointLat = truck.lat
        val pointLon = truck.lon
        if (!lookUpAddress || pointLat == null || pointLon == null) {
            value = PlaceState.None
            return@produceState
        }
        // Any result other than Ok, and a missing or blank address, all become None, so the card
        // shows no address rather than an error.
        value = when (val result = StaffClient.call(context) { lookupPlace(this, pointLat, pointLon) }) {
            is StaffResult.Ok -> result.value.address?.takeIf { it.isNotBlank() }?.let(PlaceState::Found) ?: PlaceState.None
            else -> PlaceState.None
        }
    }
    // System back closes the map the same way as the toolbar arrow.
    BackHandler(onBack = onClose)
    // Peers without a point are dropped from both the map and the card.
    val mappedPeers = request.peers.filter { it.hasPoint }
    // keepView is read here but is not a key, so changing it alone never resends the map. Each
    // handler sets keepView before changing a keyed value, so the recomputed payload carries the
    // new flag. A new request (truck, peers or direction) is drawn again too.
    val payload = remember(shownSource, satellite, peersOn, cardDp, truck, mappedPeers, track) {
        // Nothing is drawn until the card has been measured.
        if (cardDp != 0 && truck.hasPoint) {
            // When peers are hidden, only the map gets an empty list; the card still receives
            // mappedPeers.
            payload(shownSource, satellite, truck, if (peersOn) mappedPeers else emptyList(), track, international, cardDp, keepView)
        } else {
            null
        }
    }

    Surface(Modifier.fillMaxSize(), color = Navy) {
        // Only top and horizontal insets are padded here; the bottom card pads for the navigation
        // bar itself, so the map runs under it.
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)), verticalArrangement = Arrangement.Top) {
            Row(Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.staff_back), tint = Color.White)
                }
                Column(Modifier.padding(start = 4.dp), horizontalAlignment = Alignment.Start) {
                    Text(
                        truck.plate,
                        color = Color.White,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(stringResource(R.string.staff_map_sub), color = Color(0xFFBFD0E0), fontSize = 13.sp)
                }
            }
            // Takes all height left under the 64 dp toolbar; the card and buttons overlay the map,
            // which is why the payload carries the card height.
            Box(Modifier.weight(1f).fillMaxWidth().background(MaterialTheme.colorScheme.background)) {
                MapWeb(payload, fit, Modifier.fillMaxSize())
                Row(
                    Modifier.align(Alignment.TopEnd).padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // keepView is set first so the redrawn payload tells the page to keep the
                    // camera; the flag is saved after flipping, so the stored value is the new
                    // one.
                    SatelliteButton(satellite) {
                        keepView = true
                        satellite = !satellite
                        prefs.edit().putBoolean(MAP_SATELLITE, satellite).apply()
                    }
                    // A source change resets keepView to false, so the page is not told to keep
                    // the camera.
                    SourceSwitch(shownSource, Modifier) { picked ->
                        keepView = false
                        source = picked
                        // Saved by enum name, the form that TruckMap.parse reads back.
                        prefs.edit().putString(MAP_SOURCE, picked.name).apply()
                    }
                }
                val density = LocalDensity.current
                // Bottom navigation bar inset in pixels, added to the card height because the card
                // sits above it.
                val navBottom = WindowInsets.navigationBars.getBottom(density)
                Card(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .navigationBarsPadding()
                        .padding(10.dp)
                        .fillMaxWidth()
                        .onSizeChanged { px ->
                            // The card's height, its margin and the navigation bar inset under it.
                            val newDp = with(density) { (px.height + navBottom).toDp().value.toInt() } + 20
                            // Example: a 300 px card with a 48 px inset at density 2 gives 348 / 2
                            // = 174 dp, plus 20, so 194. Only real changes are written, so steady
                            // layouts do not recompute the payload.
                            if (newDp != cardDp) {
                                // The first measurement is not a user change.
                                if (cardDp != 0) keepView = true
                                // cardDp is a payload key, so this redraws the map with the new
                                // bottom space.
                                cardDp = newDp
                            }
                        },
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
                ) {
                    // Toggling peers keeps the camera; onFit bumps the counter so MapWeb sends the
                    // key even when it repeats.
                    StaffTruckMapCard(
                        truck = truck,
                        peers = mappedPeers,
                        international = international,
                        onCall = onCall,
                        address = address,
                        peersOn = peersOn,
                        onToggleOthers = {
                            keepView = true
                            peersOn = !peersOn
                        },
                        onFit = { key -> fit = (fit.first + 1) to key },
                    )
                }
            }
        }
    }
}

/**
 * Small rounded label; the first padding lies outside the coloured background and the second
 * inside it, and 50 percent corners make the ends fully round.
 */
@Composable
internal fun LoadPill(text: String, color: Color) {
    Text(
        text,
        modifier = Modifier
            .padding(start = 10.dp)
            .background(color, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 2.dp),
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Selectable tile with a tinted fill and primary border when on; the caller's modifier sets width,
 * and the label wraps to at most two lines.
 */
@Composable
internal fun MapChoice(label: String, on: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = modifier.heightIn(min = 42.dp),
        shape = RoundedCornerShape(12.dp),
        color = if (on) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f).compositeOver(MaterialTheme.colorScheme.surface) else MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline),
    ) {
        Box(Modifier.padding(horizontal = 8.dp, vertical = 6.dp), contentAlignment = Alignment.Center) {
            Text(
                label,
                color = MaterialTheme.colorScheme.primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Square toggle whose border appears only while satellite mode is on.
 */
@Composable
private fun SatelliteButton(on: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.size(36.dp),
        shape = RoundedCornerShape(10.dp),
        color = if (on) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f).compositeOver(MaterialTheme.colorScheme.surface) else MaterialTheme.colorScheme.surface,
        border = if (on) BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary) else null,
        shadowElevation = 4.dp,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                Icons.Filled.SatelliteAlt,
                contentDescription = stringResource(R.string.staff_map_satellite),
                tint = if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/**
 * Two-segment switch between the standard and China sources. Tapping the selected segment does
 * nothing, so no preference is written and the map is not redrawn.
 */
@Composable
private fun SourceSwitch(source: TruckMap.Source, modifier: Modifier, onSelect: (TruckMap.Source) -> Unit) {
    Surface(modifier, shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surface, shadowElevation = 4.dp) {
        Row(verticalAlignment = Alignment.Top) {
            val options = listOf(
                TruckMap.Source.STANDARD to R.string.staff_map_std,
                TruckMap.Source.CHINA to R.string.staff_map_cn,
            )
            options.forEach { (option, label) ->
                val selected = option == source
                Text(
                    stringResource(label),
                    modifier = Modifier
                        .background(
                            if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
                                .compositeOver(MaterialTheme.colorScheme.surface) else MaterialTheme.colorScheme.surface,
                        )
                        .clickable(role = Role.Tab) { if (!selected) onSelect(option) }
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Reads a JSON array of two-number arrays, taken as latitude then longitude. Any failure, such as
 * a missing asset or one malformed entry, yields an empty list, so no line is drawn.
 */
private fun routeLine(context: android.content.Context): List<Pair<Double, Double>> = try {
    val body = context.assets.open("map/route-line.json").bufferedReader().use { it.readText() }
    val arr = JSONArray(body)
    List(arr.length()) { i -> arr.getJSONArray(i).let { it.getDouble(0) to it.getDouble(1) } }
} catch (_: Exception) {
    emptyList()
}

/**
 * Builds one map point. A missing coordinate becomes 0.0, but callers only pass trucks that have a
 * point. The coordinates go through TruckMap.shown for the chosen source and the truck's country.
 * load defaults to "none", mark is "img" for compass trucks and "dot" otherwise, and a missing
 * course is sent as JSON null so the key is always present.
 */
private fun payloadPoint(source: TruckMap.Source, item: MapTruck): JSONObject {
    val shown = TruckMap.shown(source, item.country, item.lat ?: 0.0, item.lon ?: 0.0)
    return JSONObject()
        .put("lat", shown.first)
        .put("lon", shown.second)
        .put("load", item.load ?: "none")
        .put("mark", if (item.compass) "img" else "dot")
        .put("course", item.course ?: JSONObject.NULL)
        .put("stale", item.stale)
}

/**
 * Serialises everything the page needs in one object: tiles, the main truck with its plate, peers,
 * the route line, zoom 14 for international and 11 otherwise, the card height in dp as bottom and
 * the keep flag. Route points have no country, so TruckMap.shown gets null for them.
 */
private fun payload(source: TruckMap.Source, satellite: Boolean, truck: MapTruck, peers: List<MapTruck>, line: List<Pair<Double, Double>>, international: Boolean, bottom: Int, keepView: Boolean): String =
    JSONObject()
        .put("tiles", TruckMap.tiles(source, satellite))
        .put("truck", payloadPoint(source, truck).put("plate", truck.plate))
        .put("peers", JSONArray(peers.map { payloadPoint(source, it) }))
        .put("line", JSONArray(line.map { point ->
            val shown = TruckMap.shown(source, null, point.first, point.second)
            JSONArray().put(shown.first).put(shown.second)
        }))
        .put("zoom", if (international) 14 else 11)
        .put("bottom", bottom)
        .put("keep", keepView)
        .toString()

/**
 * WebView of the map. isReady is set once the page has loaded; scripts are
 * only evaluated after that.
 */
@Suppress("SetJavaScriptEnabled")
@Composable
private fun MapWeb(payload: String?, fit: Pair<Int, String>, modifier: Modifier) {
    val context = LocalContext.current
    var isReady by remember { mutableStateOf(false) }
    // Created once and reused across recompositions; the page is loaded here, not on every redraw.
    val view = remember {
        WebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            settings.allowContentAccess = false
            settings.allowFileAccess = false
            settings.setGeolocationEnabled(false)
            settings.javaScriptEnabled = true
            settings.setSupportMultipleWindows(false)
            // The app version is appended to the stock agent, so tile servers see it with every
            // request.
            settings.userAgentString = "${settings.userAgentString} DalvoTra/${BuildConfig.VERSION_NAME}"
            webViewClient = object : WebViewClient() {
                // Returning true cancels every navigation away from the loaded page.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
                // Only the bundled map assets and known tile hosts may load.
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                    val url = request.url
                    // For example, a file URL whose path starts with /android_asset/map/ passes,
                    // an https URL passes only if TruckMap.tileHost accepts its host, and any
                    // other scheme is refused.
                    val allowed = when (url.scheme) {
                        "file" -> url.path?.startsWith(MAP_ASSETS) == true
                        "https" -> TruckMap.tileHost(url.host)
                        else -> false
                    }
                    // null lets the WebView load the request normally; a refused request gets an
                    // empty text response instead of reaching the network.
                    return if (allowed) null else WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
                }
                // Setting this state restarts both effects below, so a payload or fit made before
                // loading is sent now.
                override fun onPageFinished(view: WebView, url: String) { isReady = true }
            }
            loadUrl(MAP_PAGE)
        }
    }
    // Keyed on Unit, so the WebView is stopped and destroyed only when MapWeb leaves the
    // composition.
    DisposableEffect(Unit) {
        onDispose {
            view.stopLoading()
            view.destroy()
        }
    }

    // Runs again when either the page becomes ready or the payload changes; a null payload sends
    // nothing and the page keeps its last drawing.
    LaunchedEffect(isReady, payload) {
        payload?.let {
            if (isReady) view.evaluateJavascript("fleetMap.show($it)", null)
        }
    }
    // A counter of 0 means no fit has been asked for yet. JSONObject.quote turns the key into a
    // quoted JavaScript string literal.
    LaunchedEffect(isReady, fit) {
        if (!isReady || fit.first <= 0) return@LaunchedEffect
        view.evaluateJavascript("fleetMap.fit(${JSONObject.quote(fit.second)})", null)
    }
    // The factory hands back the remembered view instead of building a new one.
    AndroidView(factory = { view }, modifier = modifier)
}

/**
 * Path prefix that the request filter accepts; the map page itself lives under it.
 */
private const val MAP_ASSETS = "/android_asset/map/"
private const val MAP_PAGE = "file:///android_asset/map/index.html"
/**
 * Preferences file that holds the satellite flag and the chosen source under the two keys below.
 */
private const val MAP_PREFS = "staff_home"
private const val MAP_SATELLITE = "map_satellite"
private const val MAP_SOURCE = "map_source"
private val Navy = Color(0xFF2C3E50)
internal val LoadedColor = Color(0xFFD32F2F)
internal val EmptyColor = Color(0xFF2E7D32)
