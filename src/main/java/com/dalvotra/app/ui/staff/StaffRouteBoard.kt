/*
 * Renders the route board card: a header with the board totals, a horizontally scrollable strip of
 * slot columns with fading edges and a three-dot position indicator, an optional off-route button,
 * and the truck list for the current selection. The selection is held as a saveable id in
 * RouteBoardCard and resolved on every composition through RouteBoard.selected. Both slot taps and
 * the off-route button write that id, and a slot tap may also animate the strip through
 * RouteBoard.scrollToShow. Each truck line builds its notes with RouteBoard.notes and noteText and
 * becomes a MapTruck through mapTruck. That MapTruck opens on the map together with a pool made
 * from the board's other trucks.
 */
package com.dalvotra.app.ui.staff

import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffRouteBoardDto
import com.dalvotra.app.data.api.StaffRouteSlotDto
import com.dalvotra.app.data.api.StaffRouteTruckDto
import com.dalvotra.app.domain.RouteBoard
import com.dalvotra.app.domain.StaffHome
import kotlinx.coroutines.launch

/**
 * Fixed width of every slot column; the same value is converted to pixels for the scroll-into-view
 * math, so the drawn width and the computed width stay in step.
 */
private val SlotWidth = 84.dp

/** Horizontal padding at both ends of the slot strip. */
private val StripEdge = 12.dp

/**
 * Route board:
 *  - the slots form one horizontally scrollable strip;
 *  - one slot (or the off-route group) is selected at a time and its trucks
 *    are listed below the strip.
 */
@Composable
fun RouteBoardCard(board: StaffRouteBoardDto, actions: TruckActions) {
    // The selected slot survives configuration changes.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }

    // Every truck on the board, once per plate: the pool shown next to a truck on the map.
    val pool = remember(board) {
        (board.slots.flatMap { it.trucks } + board.off_route)
            .map { it.mapTruck("") }
            .distinctBy { it.plate }
    }

    // The resolved `selected`, not the raw saved `selectedId`, drives highlighting, the title and
    // the list; what a null or unknown saved id resolves to is decided by RouteBoard.selected,
    // which also knows whether an off-route group exists.
    val allSlotIds = board.slots.map { it.id }
    val selected = RouteBoard.selected(allSlotIds, selectedId, board.off_route.isNotEmpty())
    // Null when the selection is OFF_ROUTE or matches no slot; the list below then shows the
    // off-route trucks or nothing.
    val selectedSlot = board.slots.find { it.id == selected }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Header: title and the board totals.
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    stringResource(R.string.staff_rb_title),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 17.sp,
                )
                // The unknown-load count is included only when positive, and nulls are dropped so
                // the join has no doubled separators; with loaded 3, empty 2, unknown 0 and
                // on_road 1 the line has three parts.
                val parts = listOf(
                    stringResource(R.string.staff_rb_loaded, board.loaded),
                    stringResource(R.string.staff_rb_empty, board.empty),
                    if (board.unknown > 0) "${stringResource(R.string.staff_rb_unknown)}: ${board.unknown}" else null,
                    stringResource(R.string.staff_home_transit, board.on_road),
                ).filterNotNull()
                Text(
                    parts.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                )
            }

            // One scroll state is shared by the strip, the edge fades, the dot indicator and the
            // tap handler, so they all read the same offset.
            val scroll = rememberScrollState()
            val scope = rememberCoroutineScope()
            val density = LocalDensity.current
            // Pixel widths for the scroll-into-view math in `RouteBoard`.
            val slotPx = with(density) { SlotWidth.roundToPx() }
            val edgePx = with(density) { StripEdge.roundToPx() }
            // Start the strip at its beginning on first composition.
            LaunchedEffect(Unit) { scroll.scrollTo(0) }

            // The strip, with fading edges where more slots are hidden.
            Box {
                // The edge padding sits inside horizontalScroll, so it scrolls with the slots;
                // this is why edgePx is passed to the scroll math.
                Row(
                    Modifier.horizontalScroll(scroll).padding(horizontal = StripEdge),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The index feeds scrollToShow, and the first/last flags make the route line
                    // start and end at slot centres instead of at the strip edges.
                    board.slots.forEachIndexed { index, s ->
                        SlotColumn(
                            slot = s,
                            selected = s.id == selected,
                            isFirst = index == 0,
                            isLast = index == board.slots.lastIndex,
                            modifier = Modifier.width(SlotWidth),
                            onClick = {
                                selectedId = s.id
                                // Scroll the tapped slot fully into view if it is cut off.
                                RouteBoard.scrollToShow(index, slotPx, edgePx, scroll.viewportSize, scroll.value)
                                    ?.let { target -> scope.launch { animateToPosition(scroll, target) } }
                            }
                        )
                    }
                }
                // The fades are drawn in an overlay sized to the strip by matchParentSize; they
                // have no click handling, so taps still reach the slots beneath.
                val surface = MaterialTheme.colorScheme.surface
                val clear = surface.copy(alpha = 0f)
                // Each fade is opaque at the outer edge only while the strip can still scroll that
                // way; otherwise it is fully clear, so nothing is tinted at the ends.
                Row(Modifier.matchParentSize()) {
                    Box(
                        Modifier.width(24.dp).fillMaxHeight().background(
                            Brush.horizontalGradient(
                                if (scroll.canScrollBackward) listOf(surface, clear)
                                else listOf(clear, clear)
                            )
                        )
                    )
                    Spacer(Modifier.weight(1f))
                    Box(
                        Modifier.width(24.dp).fillMaxHeight().background(
                            Brush.horizontalGradient(
                                if (scroll.canScrollForward) listOf(clear, surface)
                                else listOf(clear, clear)
                            )
                        )
                    )
                }
            }
            // The indicator shows only when the strip actually scrolls: maxValue is 0 when all
            // slots fit and Int.MAX_VALUE before the scroll state has been measured, and both are
            // excluded.
            if (scroll.maxValue in 1 until Int.MAX_VALUE) {
                // Three-dot position indicator (see `RouteBoard.scrollPart`).
                val part = RouteBoard.scrollPart(scroll.value, scroll.maxValue)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
                ) {
                    // Exactly three dots; the one matching the current part is drawn as a 16dp
                    // pill in the primary colour, the rest as 6dp dots.
                    repeat(3) { i ->
                        Box(
                            Modifier
                                .height(6.dp)
                                .width(if (i == part) 16.dp else 6.dp)
                                .background(
                                    if (i == part) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.outlineVariant,
                                    CircleShape,
                                )
                        )
                    }
                }
            }
            Text(
                stringResource(R.string.staff_rb_hint),
                Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )

            // The button exists only when there are off-route trucks; tapping it saves OFF_ROUTE
            // as the selection just like a slot id.
            if (board.off_route.isNotEmpty()) {
                TextButton(
                    onClick = { selectedId = RouteBoard.OFF_ROUTE },
                    modifier = Modifier.padding(horizontal = 6.dp),
                ) {
                    StaffRouteOffLabel(board)
                }
            }

            HorizontalDivider()

            // Trucks of the selected slot or of the off-route group.
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The id OFF_ROUTE stands for the off-route group, both here and in the button
                // above; it is never looked up among the slots.
                val shown = if (selected == RouteBoard.OFF_ROUTE) board.off_route
                            else selectedSlot?.trucks.orEmpty()
                // Title cases in order: the off-route title, then empty text when no slot
                // resolved, then for road slots the two ends joined by a dash if roadEnds can
                // split the id (each end localized through slotLabel, falling back to the raw end
                // id), else the slot's own name.
                val title = when {
                    selected == RouteBoard.OFF_ROUTE -> stringResource(R.string.staff_rb_off_title)
                    selectedSlot == null -> ""
                    selectedSlot.kind == "road" -> RouteBoard.roadEnds(selectedSlot.id)
                        ?.let { "${slotLabel(it.first, it.first)} — ${slotLabel(it.second, it.second)}" }
                        ?: selectedSlot.name
                    else -> slotLabel(selectedSlot.id, selectedSlot.name)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        title, Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold, fontSize = 17.sp,
                    )
                    // The count is the size of the list actually shown, so for the off-route group
                    // it is the off-route truck count.
                    Text("${shown.size}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 17.sp)
                }
                // Per-zone counts of the slot; not shown for the off-route group.
                val zones = selectedSlot?.zones?.takeIf { it.isNotEmpty() && selected != RouteBoard.OFF_ROUTE }
                // Each zone shows as name, loaded/empty, with unknown appended only when positive:
                // zone A with 2, 1, 0 gives "A 2/1", and with 3 unknown gives "A 2/1/3"; zones are
                // separated by three spaces.
                zones?.let {
                    Text(
                        it.joinToString("   ") { z ->
                            "${z.zone} ${z.loaded}/${z.empty}" + if (z.unknown > 0) "/${z.unknown}" else ""
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                    )
                }
                // With no trucks a "nobody" message replaces the map hint, since there is nothing
                // to tap.
                if (shown.isEmpty()) {
                    Text(
                        stringResource(R.string.staff_rb_nobody),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 15.sp,
                    )
                } else {
                    Text(
                        stringResource(R.string.staff_map_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                }
                // Every line gets the whole pool; TruckLine removes the tapped truck from it
                // before opening the map.
                shown.forEach { t ->
                    TruckLine(t, pool, actions)
                }
            }
        }
    }
}

/**
 * A slot column, top to bottom:
 * loaded badge / line with a node / empty badge / name underneath.
 *
 * Road slots draw a dashed line without a node.
 */
@Composable
private fun SlotColumn(
    slot: StaffRouteSlotDto,
    selected: Boolean,
    isFirst: Boolean,
    isLast: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Road slots differ throughout: dashed line, no node, smaller normal-weight name and a generic
    // road label instead of the slot's own name.
    val onRoad = slot.kind == "road"
    val lineColor = MaterialTheme.colorScheme.onSurfaceVariant
    // Only the last slot's node ring uses the primary colour.
    val dotColor = if (isLast) MaterialTheme.colorScheme.primary
                   else MaterialTheme.colorScheme.onSurface
    // The node is first filled with the surface colour to hide the line behind it, then a ring is
    // stroked on top; drawing in the other order would cover the ring.
    val dotFull = MaterialTheme.colorScheme.surface
    // Converting a dp value to sp keeps the name size fixed in dp, so the user's font scale does
    // not change it.
    val nameSize = with(LocalDensity.current) { (if (onRoad) 14f else 15f).dp.toSp() }

    // The selected background is applied before clickable and the vertical padding after it, so
    // the highlight, ripple and tap area all cover the whole column.
    Column(
        modifier
            .background(
                if (selected) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent,
                RoundedCornerShape(12.dp),
            )
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        CountBadge(slot.loaded, LoadedColor)
        Canvas(Modifier.fillMaxWidth().height(26.dp)) {
            val cy = size.height / 2
            // The line starts at the centre of the first slot and ends at the centre of the last.
            val fromX = if (isFirst) size.width / 2 else 0f
            val toX = if (isLast) size.width / 2 else size.width
            drawLine(
                color = lineColor,
                start = Offset(fromX, cy),
                end = Offset(toX, cy),
                strokeWidth = 4.dp.toPx(),
                pathEffect = if (onRoad) PathEffect.dashPathEffect(
                    floatArrayOf(8.dp.toPx(), 6.dp.toPx())
                ) else null,
            )
            // Road slots get no node, leaving only the dashed segment.
            if (!onRoad) {
                drawCircle(dotFull, 10.dp.toPx(), Offset(size.width / 2, cy))
                drawCircle(
                    dotColor, 10.dp.toPx(), Offset(size.width / 2, cy),
                    style = Stroke(width = 4.dp.toPx()),
                )
            }
        }
        CountBadge(slot.empty, EmptyColor)
        // The name is unbounded in width and never wraps, so a long name spills past the 84dp
        // column onto its neighbours instead of being cut.
        Text(
            if (onRoad) stringResource(R.string.staff_rb_road) else slotLabel(slot.id, slot.name),
            // The name may be wider than the slot: let it overflow on one line.
            Modifier.wrapContentWidth(Alignment.CenterHorizontally, unbounded = true),
            color = if (onRoad) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.onSurface,
            fontSize = nameSize,
            fontWeight = if (onRoad) FontWeight.Normal else FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Visible,
            softWrap = false,
            maxLines = 1,
        )
    }
}

/** Counter badge: colored only if > 0. */
@Composable
internal fun CountBadge(count: Int, color: Color) {
    // The 40dp minimum width keeps badges of one- and two-digit counts the same size; a zero count
    // gets no background and shows a dash in the outline colour.
    Box(
        Modifier.defaultMinSize(minWidth = 40.dp)
            .background(if (count > 0) color else Color.Transparent, RoundedCornerShape(9.dp))
            .padding(horizontal = 8.dp, vertical = 1.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            if (count > 0) count.toString() else "—",
            color = if (count > 0) Color.White else MaterialTheme.colorScheme.outline,
            fontSize = with(LocalDensity.current) { 22.dp.toSp() },
            fontWeight = if (count > 0) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * One truck in the list: load colour bar, plate with program chip, one line of notes
 * and a call button. Tapping the text opens the truck on the map.
 */
@Composable
private fun TruckLine(t: StaffRouteTruckDto, pool: List<MapTruck>, actions: TruckActions) {
    // The context is read during composition because the click lambda below needs it to show a
    // toast.
    val context = LocalContext.current
    // Notes are built once and used twice: as the visible second line and, joined, as the map
    // truck's description.
    val notes = RouteBoard.notes(
        t.zone, t.km_ulc, t.off_km, t.load,
        t.stale, t.moving, t.speed,
        t.age_min, t.toward, t.dest, t.km_dest,
    ).map { n -> noteText(n) }
    // The bar colour follows the load parsed by RouteBoard.load, with unknown loads using the
    // theme outline colour.
    val barColor = when (RouteBoard.load(t.load)) {
        RouteBoard.Load.LOADED -> LoadedColor
        RouteBoard.Load.EMPTY -> EmptyColor
        RouteBoard.Load.UNKNOWN -> MaterialTheme.colorScheme.outline
    }
    // Unlike the pool entries, which carry an empty note, the tapped truck carries its joined
    // notes.
    val truck = t.mapTruck(notes.joinToString(" · "))
    // IntrinsicSize.Min gives the row the height of its content, so the 4dp bar's fillMaxHeight
    // matches the text column.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.width(4.dp).fillMaxHeight()
                .background(barColor, RoundedCornerShape(2.dp))
        )
        Column(
            Modifier.weight(1f)
                .padding(horizontal = 4.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable {
                    // A truck without a point only gets a long toast and the map is not opened.
                    if (!truck.hasPoint) {
                        Toast.makeText(
                            context, context.getString(R.string.staff_map_no_point),
                            Toast.LENGTH_LONG,
                        ).show()
                        return@clickable
                    }
                    // The pool is filtered by plate to drop this truck; since the pool holds one
                    // entry per plate and a missing plate becomes a dash, tapping a truck without
                    // a plate removes every plate-less truck from the pool.
                    actions.openMap(
                        TruckMapRequest(
                            truck,
                            pool.filter { it.plate != truck.plate },
                            StaffHome.Direction.INTERNATIONAL,
                        )
                    )
                }
                .padding(start = 6.dp, top = 2.dp, bottom = 2.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A stale truck's plate is dimmed to the variant colour.
                Text(
                    t.plate ?: "—",
                    color = if (t.stale) MaterialTheme.colorScheme.onSurfaceVariant
                            else MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                ProgramChip(t.program)
            }
            Text(
                notes.joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp,
            )
        }
        // The call button gets the same MapTruck the map would open.
        CallButton(truck, actions.call)
    }
}

/** One note of a truck line as text. */
@Composable
internal fun noteText(n: RouteBoard.Note): String =
        when (n) {
            is RouteBoard.Note.Zone -> n.name
            is RouteBoard.Note.KmToUlugchat -> stringResource(R.string.staff_truck_km, n.km)
            is RouteBoard.Note.KmToTashkent -> stringResource(R.string.staff_rb_km_tas, n.km)
            is RouteBoard.Note.OffRoute -> stringResource(R.string.staff_rb_off_km, n.km)
            RouteBoard.Note.UnknownLoad -> stringResource(R.string.staff_rb_unknown)
            is RouteBoard.Note.OldPoint -> {
                // RouteBoard.age splits the minutes into a value and a unit, and the unit picks
                // which formatted string receives the value.
                val (v, u) = RouteBoard.age(n.minutes)
                stringResource(
                    when (u) {
                        RouteBoard.AgeUnit.MINUTES -> R.string.staff_rb_age_min
                        RouteBoard.AgeUnit.HOURS -> R.string.staff_rb_age_hours
                        RouteBoard.AgeUnit.DAYS -> R.string.staff_rb_age_days
                    },
                    v,
                )
            }
            is RouteBoard.Note.Speed -> stringResource(R.string.staff_rb_speed, n.kmh)
            RouteBoard.Note.Standing -> stringResource(R.string.staff_rb_standing)
            is RouteBoard.Note.Toward -> stringResource(
                if (n.ulugchat) R.string.staff_rb_to_ulc else R.string.staff_rb_to_tas,
            )
        }

/** Known slot id → localized name; any other id falls back to [fallback]. */
@Composable
private fun slotLabel(id: String, fallback: String): String = when (id) {
    "tas" -> stringResource(R.string.staff_rb_tas)
    "dos" -> stringResource(R.string.staff_rb_dos)
    "irk" -> stringResource(R.string.staff_rb_irk)
    "ulc" -> stringResource(R.string.staff_rb_ulc)
    else -> fallback
}

/** Board truck → map truck carrying [note] as its description. */
private fun StaffRouteTruckDto.mapTruck(note: String): MapTruck = MapTruck(
    plate ?: "—",
    lat,
    lon,
    country,
    load ?: "unknown",
    note,
    driver,
    source == "img",
    course,
    stale,
)
