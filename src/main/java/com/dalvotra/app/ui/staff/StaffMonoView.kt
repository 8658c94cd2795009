package com.dalvotra.app.ui.staff

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffDashboardBody
import com.dalvotra.app.data.api.StaffOwnTruckDto
import com.dalvotra.app.data.api.StaffTruckDto
import com.dalvotra.app.domain.MonoView
import com.dalvotra.app.domain.RouteBoard
import com.dalvotra.app.domain.StaffHome

/** Small grey tag after a plate or under a truck line. */
@Composable
private fun MonoTag(text: String) {
    Text(
        text,
        Modifier.background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
}

/** The truck's program (cargo / mono / wait); nothing for an unknown one. */
@Composable
internal fun ProgramChip(program: String?) {
    val p = MonoView.program(program) ?: return
    MonoTag(stringResource(when (p) {
        MonoView.Program.CARGO -> R.string.staff_program_cargo
        MonoView.Program.MONO -> R.string.staff_program_mono
        MonoView.Program.WAIT -> R.string.staff_program_wait
    }))
}

/** Status chips of a lane truck: mixed, pending, source warehouse. */
@Composable
internal fun MonoChips(truck: StaffTruckDto) {
    val chips = MonoView.chips(truck)
    if (chips.isEmpty()) return
    Row(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (chip in chips) MonoTag(when (chip) {
            MonoView.Chip.Mixed -> stringResource(R.string.staff_mono_mixed)
            MonoView.Chip.Pending -> stringResource(R.string.staff_mono_pending)
            is MonoView.Chip.FromWarehouse -> stringResource(R.string.staff_mono_from, chip.name)
        })
    }
}

/**
 * Own trucks: from Ulugchat by program, or (for the mono route) the other mono trucks nearest
 * first, each with its route "from → to". Hired totals head the program view.
 */
@Composable
internal fun OwnTrucksCard(body: StaffDashboardBody, direction: StaffHome.Direction, actions: TruckActions) {
    val own = body.own
    val groups = if (direction == StaffHome.Direction.MONO_ROUTE) {
        listOf(R.string.staff_mono_route_title to MonoView.ordered(own?.other_mono.orEmpty()))
    } else {
        val by = own?.from_ulc_by_program
        listOf(
            R.string.staff_program_cargo to by?.cargo.orEmpty(),
            R.string.staff_program_mono to by?.mono.orEmpty(),
            R.string.staff_program_wait to by?.wait.orEmpty(),
        )
    }
    val everyone = groups.flatMap { it.second }.map { it.mapTruck("") }
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.staff_own_title), fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
            if (direction != StaffHome.Direction.MONO_ROUTE) {
                val totals = listOfNotNull(
                    own?.to_ulc_empty_total?.let { stringResource(R.string.staff_own_empty_to_ulc, it) },
                    body.hired_mono_total?.let { stringResource(R.string.staff_own_hired, it, body.hired_all_total ?: 0) },
                )
                if (totals.isNotEmpty()) Text(totals.joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            }
            for ((title, list) in groups) {
                Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(title), Modifier.weight(1f), fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                    Text("${list.size}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
                }
                if (list.isEmpty()) Text(stringResource(R.string.staff_rb_nobody), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                for (t in list) OwnTruckLine(t, everyone, direction, actions)
            }
        }
    }
}

@Composable
private fun OwnTruckLine(t: StaffOwnTruckDto, everyone: List<MapTruck>, direction: StaffHome.Direction, actions: TruckActions) {
    val context = LocalContext.current
    val notes = RouteBoard.notes(
        t.zones.joinToString(", "), null, null, t.load,
        t.stale, t.moving, t.speed,
        t.age_min, null, t.dest, t.km_dest,
    ).map { n -> noteText(n) }
    val truck = t.mapTruck(notes.joinToString(" · "))
    Column(
        Modifier.fillMaxWidth().clickable {
            if (truck.hasPoint) actions.openMap(TruckMapRequest(truck, everyone.filter { it.plate != truck.plate }, direction))
            else Toast.makeText(context, context.getString(R.string.staff_map_no_point), Toast.LENGTH_LONG).show()
        }.padding(vertical = 2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(t.plate ?: "—", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            ProgramChip(t.program)
        }
        MonoView.route(t)?.let { Text(it, fontSize = 14.sp) }
        Text(notes.joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
    }
}

/** Own truck → map truck; own trucks carry no driver or country. */
private fun StaffOwnTruckDto.mapTruck(note: String) = MapTruck(
    plate ?: "—", lat, lon, null, load, note, null, stale = stale,
)
