/*
 * Draws a card that groups a list of warehouse rows into lane stages, with warehouse chips, flag
 * chips, stage columns and the list of trucks that match the current pick. The warehouse rows go
 * through ChinaLane.warehouses, warehouse and rows, and the resulting rows feed the flag counts,
 * the stage slots and the picked list. Two saveable strings hold the UI state: the wanted
 * warehouse, and the pick saved by ChinaLane.save and read back by ChinaLane.parse. Tapping a
 * truck line opens the map through TruckActions, with the other lane trucks passed as context, or
 * shows a toast when the truck has no point.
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
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffTruckDto
import com.dalvotra.app.data.api.StaffWarehouseRowDto
import com.dalvotra.app.domain.ChinaLane
import com.dalvotra.app.domain.StaffHome
import com.dalvotra.app.domain.StaffText

/**
 * OkColor marks ok counts and the ok accent; LateColor marks bad counts, LATE and LONG_STILL
 * counts, the last stage ring and the bad accent; NosigColor marks the nosig count and accent.
 */
private val OkColor = Color(0xFF0B8AD0)
private val LateColor = Color(0xFFE8590C)
private val NosigColor = Color(0xFFD32F2F)

/** Название стадии. */
@Composable
private fun stageLabel(s: String, mono: Boolean = false): String = stringResource(
    when (s) { "far" -> if (mono) R.string.staff_cn_far_mono else R.string.staff_cn_far
        "mid" -> R.string.staff_cn_mid
        "near" -> R.string.staff_cn_near
        else -> R.string.staff_cn_ulc })

/** Подпись флага плашки. */
@Composable
internal fun flagLabel(flag: ChinaLane.Flag): String = stringResource(
    when (flag) { ChinaLane.Flag.LATE -> R.string.staff_cn_f_late
        ChinaLane.Flag.NOSIG -> R.string.staff_cn_f_nosig
        ChinaLane.Flag.NEAR -> R.string.staff_cn_f_near
        ChinaLane.Flag.SLEEP -> R.string.staff_cn_f_sleep
        ChinaLane.Flag.LONG_STILL -> R.string.staff_cn_f_long })

/**
 * Полоса стадий Китай⇄ЮЛК с плашками флагов. Тап по плашке или стадии сужает список машин.
 */
@Composable
fun ChinaLaneCard(
    warehouses: List<StaffWarehouseRowDto>,
    actions: TruckActions,
    title: Int = R.string.staff_cn_title,
    hint: Int = R.string.staff_cn_hint,
    allLabel: Int = R.string.staff_cn_all,
    mono: Boolean = false,
) {
    // The pick is stored as a String so rememberSaveable can keep it. It is null until the first
    // tap, yet ChinaLane.parse still yields a Pick, because the when below handles only Mark and
    // Stage and has no null branch.
    var savedPick by rememberSaveable { mutableStateOf<String?>(null) }
    // This is the warehouse the user asked for; the resolved wh, not this value, drives chip
    // selection and the rows. A null wh means all warehouses.
    var wantedWh by rememberSaveable { mutableStateOf<String?>(null) }
    // This is recomputed on every recomposition, unlike rows, which is cached below.
    val whs = ChinaLane.warehouses(warehouses)
    val wh = ChinaLane.warehouse(whs, wantedWh)
    // The cache is rebuilt only when the warehouses list or the resolved wh changes.
    val rows = remember(warehouses, wh) { ChinaLane.rows(warehouses, wh) }
    val pick = ChinaLane.parse(savedPick)
    // Все машины полосы — для карты в шторке.
    val everyone = remember(rows) { rows.map { laneTruck(it.truck, "") } }

    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(stringResource(title), fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                Text(stringResource(hint), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }

            // Склады — только если их больше одного.
            if (whs.size > 1) {
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The "all" chip clears the choice, so wh resolves to null and this chip shows
                    // as selected.
                    FilterChip(selected = wh == null, onClick = { wantedWh = null }, label = { Text(stringResource(allLabel)) })
                    for (name in whs)
                        FilterChip(selected = wh == name, onClick = { wantedWh = name }, label = { Text(name) })
                }
            }

            // Плашки флагов — тап сужает список до них.
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // There is one chip per Flag entry, in declaration order. A chip with a zero count
                // is disabled, but a flag picked earlier stays selected if new data drops its
                // count to 0; the list then shows the nobody line.
                for (flag in ChinaLane.Flag.entries) {
                    val count = ChinaLane.count(rows, flag)
                    // NEAR and SLEEP take the else branch and show a neutral count.
                    val color = when (flag) {
                        ChinaLane.Flag.LATE, ChinaLane.Flag.LONG_STILL -> LateColor
                        ChinaLane.Flag.NOSIG -> NosigColor
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    }
                    // Tapping an already selected chip saves the same pick again, so it never
                    // clears the selection.
                    FilterChip(selected = pick == ChinaLane.Pick.Mark(flag), enabled = count > 0,
                        onClick = { savedPick = ChinaLane.save(ChinaLane.Pick.Mark(flag)) },
                        label = { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(flagLabel(flag)); Text("$count", fontWeight = FontWeight.Bold, color = color) } })
                }
            }

            // Сама полоса: бейджи стадий, узлы по центру.
            val slots = ChinaLane.slots(rows)
            // Each slot gets weight 1f, so all stage columns have equal width and their line
            // segments join end to end.
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.Top) {
                for ((i, slot) in slots.withIndex()) {
                    StageColumn(slot, stageLabel(slot.stage, mono = mono),
                        selected = pick == ChinaLane.Pick.Stage(slot.stage),
                        first = i == 0, last = i == slots.lastIndex,
                        modifier = Modifier.weight(1f),
                        onClick = { savedPick = ChinaLane.save(ChinaLane.Pick.Stage(slot.stage)) })
                }
            }

            HorizontalDivider()
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                val picked = ChinaLane.picked(rows, pick)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The header names the current pick, whether a flag or a stage, and is
                    // followed by the size of the picked list.
                    Text(when (val p = pick) {
                            is ChinaLane.Pick.Mark -> flagLabel(p.flag)
                            is ChinaLane.Pick.Stage -> stageLabel(p.id, mono = mono)
                        },
                        modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                    Text("${picked.size}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 17.sp)
                }
                if (picked.isEmpty()) {
                    Text(stringResource(R.string.staff_rb_nobody), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
                } else {
                    Text(stringResource(R.string.staff_map_hint), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
                // At most 80 lines are drawn. For example, with 120 picked trucks there are 80
                // lines plus staff_cn_more(80, 120).
                for (row in picked.take(80)) LaneTruckLine(row, everyone, actions)
                if (picked.size > 80) Text(stringResource(R.string.staff_cn_more, 80, picked.size),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
        }
    }
}

/**
 * The column stacks the ok badge, the node, the bad badge and the label. The whole column is
 * tappable and gets a tinted background when selected.
 */
@Composable
private fun StageColumn(slot: ChinaLane.Slot, label: String, selected: Boolean,
                        first: Boolean, last: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val line = MaterialTheme.colorScheme.onSurfaceVariant
    // Only the last stage ring is drawn in LateColor at 0.85 alpha; every other ring uses
    // onSurface.
    val lastColor = if (last) LateColor.copy(alpha = 0.85f) else MaterialTheme.colorScheme.onSurface
    val bg = MaterialTheme.colorScheme.surface
    // Размер подписи задан в dp — не растёт с системным масштабом шрифта.
    val fontSize = with(LocalDensity.current) { 13.dp.toSp() }
    Column(modifier
        .background(if (selected) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent, RoundedCornerShape(12.dp))
        .clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        CountBadge(slot.ok, OkColor)
        Canvas(Modifier.fillMaxWidth().height(26.dp)) {
            val y = size.height / 2
            // The first column starts its line at the centre and the last column ends it at the
            // centre, so the lane runs from node to node. With a single slot, first and last are
            // both true and the line has zero length.
            drawLine(line, Offset(if (first) size.width / 2 else 0f, y),
                Offset(if (last) size.width / 2 else size.width, y), strokeWidth = 4.dp.toPx())
            // The filled surface-coloured disc is drawn before the ring to hide the line under the
            // node; swapping the two would let the line show through the ring.
            drawCircle(bg, 10.dp.toPx(), Offset(size.width / 2, y))
            drawCircle(lastColor, 10.dp.toPx(), Offset(size.width / 2, y), style = Stroke(4.dp.toPx()))
        }
        CountBadge(slot.bad, LateColor)
        Text(label, fontWeight = FontWeight.SemiBold, fontSize = fontSize, textAlign = TextAlign.Center,
            lineHeight = fontSize * 1.15f, modifier = Modifier.padding(horizontal = 2.dp))
    }
}

/**
 * A missing plate becomes "—". The note is "" for the shared map list and the pin text for the
 * tapped truck.
 */
private fun laneTruck(truck: StaffTruckDto, note: String) = MapTruck(
    truck.plate ?: "—", truck.lat, truck.lon,
    truck.country, null, note, truck.driver)

/** Заметки для строки: склад, стадия, дни, движение, сон, зоны. withNorm — добавлять к дням норму. */
@Composable
internal fun laneNotes(r: ChinaLane.Row, withNorm: Boolean = true): List<String> = listOfNotNull(
    r.wh,
    when {
        // listOfNotNull drops every null part, so fields that are absent leave no empty
        // separators. In this when, nosig wins over the ulc stage, which wins over km_to_ulc. For
        // example, a nosig truck at the ulc stage shows only the nosig text, and that text depends
        // on whether nosig equals "before_start".
        r.truck.state == "nosig" -> stringResource(
            if (r.truck.nosig == "before_start") R.string.staff_cn_nosig_start else R.string.staff_cn_nosig_old)
        // When StaffText.dayTime gives null, the plain "in ULC" string is used without a time.
        r.truck.stage == "ulc" -> StaffText.dayTime(r.truck.ulc_since)
            ?.let { stringResource(R.string.staff_truck_in_ulc_since, it) } ?: stringResource(R.string.staff_truck_in_ulc)
        r.truck.km_to_ulc != null -> stringResource(R.string.staff_truck_km, r.truck.km_to_ulc!!)
        else -> null
    },
    r.truck.days?.let { stringResource(R.string.staff_cn_days, ChinaLane.days(it)) + (if (withNorm) r.truck.norm_days?.let { n -> " (" + stringResource(R.string.staff_cn_norm, ChinaLane.days(n)) + ")" } ?: "" else "") },
    if (r.truck.state == "nosig") null
    else if (r.truck.moving) r.truck.speed?.let { stringResource(R.string.staff_rb_speed, it) } ?: stringResource(R.string.staff_cn_moving)
    else ChinaLane.still(r.truck)?.let { s ->
        listOf(stringResource(if (s.stood) R.string.staff_cn_stood else R.string.staff_cn_stands, ChinaLane.hours(s.hours)),
            s.day?.let { stringResource(R.string.staff_cn_day, ChinaLane.hours(it)) },
            s.gap?.let { stringResource(R.string.staff_cn_gap, ChinaLane.hours(it)) }).filterNotNull().joinToString(" · ")
    },
    r.truck.sleep_h?.let { stringResource(R.string.staff_cn_sleep, it) },
    r.truck.zones.takeIf { it.isNotEmpty() }?.let { stringResource(R.string.staff_cn_zone, it.joinToString(", ")) },
)

@Composable
private fun LaneTruckLine(row: ChinaLane.Row, everyone: List<MapTruck>, actions: TruckActions) {
    val context = LocalContext.current
    val truck = row.truck
    val notes = laneNotes(row)
    // Заметка для карты — без нормы дней.
    val pin = laneNotes(row, withNorm = false).joinToString(" · ")
    // ChinaLane.bad is checked first, so a truck that is both bad and nosig gets LateColor.
    val accent = when {
        ChinaLane.bad(truck) -> LateColor
        truck.state == "nosig" -> NosigColor
        else -> OkColor
    }
    // The map point carries the pin text, which omits the norm days.
    val point = laneTruck(truck, pin)
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), verticalAlignment = Alignment.CenterVertically) {
        // The row's IntrinsicSize.Min height is what lets this bar stretch to the full height of
        // the text column.
        Box(Modifier.width(4.dp).fillMaxHeight().background(accent, RoundedCornerShape(2.dp)))
        Column(Modifier.weight(1f).padding(horizontal = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable {
                // Every truck with the same plate is filtered out of the context list. Trucks with
                // no plate all become "—", so tapping one of them drops every other plate-less
                // truck from the map as well.
                if (point.hasPoint) actions.openMap(TruckMapRequest(point,
                    everyone.filter { it.plate != point.plate }, StaffHome.Direction.DOMESTIC))
                else Toast.makeText(context, context.getString(R.string.staff_map_no_point), Toast.LENGTH_LONG).show()
            }
            .padding(start = 6.dp, top = 2.dp, bottom = 2.dp)) {
            Text(truck.plate ?: "—", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(notes.joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            MonoChips(truck)
        }
        // The call button gets the same MapTruck as the map tap.
        CallButton(point, actions.call)
    }
}
