/*
 * Shows a staff screen for accepting trackers into a warehouse. Codes come from the camera scanner
 * or the numeric field and are sent with the selected warehouse id through StaffClient. The
 * per-code results are merged into rows and listed below. A non-null warehouseId and a false busy
 * flag gate every send, so only one request runs at a time. After a scanner send,
 * TrackerAccept.scanNext decides whether the scanner reopens by itself after NEXT_SCAN_MS, giving
 * a loop of scan, send, pause, scan.
 */
package com.dalvotra.app.ui.staff

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffAcceptRequest
import com.dalvotra.app.data.api.StaffClient
import com.dalvotra.app.data.api.StaffHomeDto
import com.dalvotra.app.data.api.StaffResult
import com.dalvotra.app.domain.TrackerAccept
import com.dalvotra.app.ui.fleetButtonShape
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Екран за приемане на тракери: сканираните или въведените кодове се
// изпращат към сървъра, а след успешно сканиране скенерът се отваря
// автоматично за следващия. Склад се избира само ако има повече от един.
@Composable
fun StaffAcceptScreen(
    context: Context,
    home: StaffHomeDto,
    requestScan: (Set<String>, (String) -> Unit) -> Unit,
    onBack: () -> Unit,
    onChanged: () -> Unit,
) {
    // System back is always intercepted and routed to the same onBack as the on-screen back
    // button.
    BackHandler(enabled = true, onBack = onBack)
    val scope = rememberCoroutineScope()
    val warehouses = home.accept_warehouses
    // The warehouse choice and typed text survive configuration changes because they are held in
    // rememberSaveable. The rows, busy flag and error live in plain remember and are lost. A null
    // start value leaves the scan and send buttons disabled until a chip is picked.
    var warehouseId by rememberSaveable {
        mutableStateOf(TrackerAccept.onlyWarehouse(warehouses.map { it.id }))
    }
    var rows by remember { mutableStateOf<List<TrackerAccept.Row>>(emptyList()) }
    var manual by rememberSaveable { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // sending only drives the progress bar. busy stays true longer, through the pause before the
    // scanner reopens.
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val canAccept = warehouseId != null && !busy

    // Every scanner opening passes the set built from the current rows by TrackerAccept.skip, so
    // it reflects results merged so far.
    fun openScanner(onCode: (String) -> Unit) = requestScan(TrackerAccept.skip(rows), onCode)

    fun send(codes: List<String>, fromScanner: Boolean) {
        // This guard drops empty batches, sends without a warehouse, and re-entrant calls while a
        // request or the post-scan pause is running.
        if (codes.isEmpty() || warehouseId == null || busy) return
        busy = true; sending = true; error = null
        // The field text is captured at send time, so manualAfter gets both the text that was sent
        // and whatever the field holds when the response arrives.
        val typed = manual
        scope.launch {
            val call = StaffClient.call(context) { accept(StaffAcceptRequest(codes, warehouseId)) }
            sending = false
            // On any non-Ok result only the error text is set and busy released. Rows and the
            // manual field are left as they were.
            if (call !is StaffResult.Ok) {
                error = staffMessage(context, call)
                busy = false
                return@launch
            }
            val results = call.value.results.map {
                TrackerAccept.Row(it.code, it.imei, it.status)
            }
            // New results are merged into the existing rows rather than replacing them, so the
            // list accumulates across sends.
            rows = TrackerAccept.merge(rows, results)
            if (!fromScanner) manual = TrackerAccept.manualAfter(manual, typed)
            // The parent is notified only when the server reports at least one accepted tracker. A
            // batch that was entirely rejected triggers no refresh.
            if (call.value.accepted > 0) onChanged()
            val again = TrackerAccept.scanNext(fromScanner, results.map { it.status })
            // This step runs only when scanNext returned true, which can only happen for a scanner
            // send. The screen then waits NEXT_SCAN_MS so the operator can read the row before the
            // camera returns.
            if (again) delay(NEXT_SCAN_MS)
            // busy must be cleared before the scanner reopens. Otherwise the code it delivers
            // would hit the busy guard in send and be dropped.
            busy = false
            if (again) openScanner { send(listOf(it), true) }
        }
    }

    fun scan() = openScanner { code -> send(listOf(code), true) }

    // The result callback runs after the system permission dialog. A denial shows a message
    // instead of opening the scanner.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) scan() else error = context.getString(R.string.staff_camera_needed)
    }
    // If camera permission is already granted, the scanner opens directly. Otherwise the request
    // goes through the launcher above.
    val onScan = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED) scan()
        else cameraLauncher.launch(Manifest.permission.CAMERA)
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        TextButton(onClick = onBack) { Text(stringResource(R.string.staff_back)) }
        Text(
            text = stringResource(R.string.staff_accept_title),
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
        )

        // 1. Склад: избор се показва само при повече от един разрешен;
        // с един е фиксиран
        if (warehouses.size == 1) {
            Text(
                text = stringResource(R.string.staff_field_warehouse) + ": " +
                    warehouses[0].name,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
        } else {
            Text(
                text = stringResource(
                    if (warehouseId == null) R.string.staff_accept_pick_warehouse
                    else R.string.staff_field_warehouse
                ),
                fontSize = 15.sp,
                color = if (warehouseId == null) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The chips are disabled while a request runs or while
                // TrackerAccept.warehouseLocked reports the current rows as locking the choice.
                warehouses.forEach { w ->
                    FilterChip(
                        selected = warehouseId == w.id,
                        onClick = { warehouseId = w.id },
                        label = { Text(w.name, fontSize = 15.sp) },
                        enabled = !busy && !TrackerAccept.warehouseLocked(rows),
                    )
                }
            }
        }

        // 2. Сканиране: при нужда първо се иска достъп до камерата
        Button(
            onClick = onScan, enabled = canAccept,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            shape = fleetButtonShape,
        ) {
            Text(
                stringResource(R.string.staff_accept_scan),
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
            )
        }

        // 3. Ръчно въвеждане на номер
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = manual, onValueChange = { manual = it.take(40); error = null },
                modifier = Modifier.weight(1f),
                enabled = !busy,
                label = { Text(stringResource(R.string.staff_accept_manual)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            OutlinedButton(
                onClick = {
                    send(TrackerAccept.codes(manual), false)
                },
                enabled = canAccept && TrackerAccept.codes(manual).isNotEmpty(),
                modifier = Modifier.height(52.dp),
                shape = fleetButtonShape,
            ) { Text(stringResource(R.string.staff_accept_go), fontSize = 16.sp) }
        }

        // The bar disappears as soon as the response arrives, even if busy is still true during
        // the scan pause.
        if (sending) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 15.sp) }

        if (rows.isEmpty()) {
            Text(
                stringResource(R.string.staff_accept_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp,
            )
        } else {
            // The headline shows TrackerAccept.takenCount over the rows, not the total row count,
            // so rejected codes are not counted.
            Text(
                text = stringResource(
                    R.string.staff_accept_count, TrackerAccept.takenCount(rows)
                ),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.tertiary,
            )
        }
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // LazyColumn keys must be unique, so each code may appear in rows at most once.
            items(rows, key = { it.code }) { AcceptRow(it) }
            // A trailing spacer leaves room below the last card.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

// Пауза преди скенерът да се отвори автоматично за следващия код
private const val NEXT_SCAN_MS = 1100L

@Composable
private fun AcceptRow(row: TrackerAccept.Row) {
    // Status is checked in order: taken statuses use the tertiary colour, statuses passing scanOn
    // use the muted colour, and anything else is shown in the error colour.
    val tone = when {
        TrackerAccept.taken(row.status) -> MaterialTheme.colorScheme.tertiary
        TrackerAccept.scanOn(row.status) -> MaterialTheme.colorScheme.onSurfaceVariant
        else -> MaterialTheme.colorScheme.error
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            // The IMEI is shown when the server returned one. Otherwise the row shows the code as
            // scanned or typed.
            Text(
                text = row.imei ?: row.code,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(acceptStatusText(row.status)),
                color = tone,
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * Maps the server's status strings to text resources. For example "on_vehicle" gives
 * staff_accept_on_vehicle. Any status not listed here falls back to staff_accept_unknown instead
 * of failing.
 */
@StringRes
private fun acceptStatusText(status: String): Int = when (status) {
    "accepted" -> R.string.staff_accept_accepted
    "created" -> R.string.staff_accept_created
    "already" -> R.string.staff_accept_already
    "foreign" -> R.string.staff_accept_foreign
    "on_vehicle" -> R.string.staff_accept_on_vehicle
    "ambiguous" -> R.string.staff_accept_ambiguous
    "bad_code" -> R.string.staff_accept_bad_code
    else -> R.string.staff_accept_unknown
}
