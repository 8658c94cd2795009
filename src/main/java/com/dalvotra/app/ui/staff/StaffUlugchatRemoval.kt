/*
 * Builds the staff screen for removing trackers at a place derived from the destination kinds,
 * with every action delegated to a RemovalModel whose state the screen only draws. A code enters
 * either through the camera scanner or through the digits field, and the screen then reads back
 * the busy flag, error lines, last result, standing list and removed list from the model. Camera
 * permission is checked at tap time and requested only when missing. Two dialogs hang off the
 * model's pending state: a candidate picker while choosing is non-null and an outside-place
 * confirmation while ask is non-null, answered through choose and answer.
 */
package com.dalvotra.app.ui.staff

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffCandidateDto
import com.dalvotra.app.data.api.StaffUlugchatTrackerDto
import com.dalvotra.app.domain.TrackerCode
import com.dalvotra.app.domain.UlugchatRemoval
import com.dalvotra.app.ui.fleetButtonShape

internal const val ERRORS_MAX = 5
private const val NEXT_SCAN_MS = 1100L

@Composable
fun StaffUlugchatRemovalScreen(
  context: Context,
  destKinds: List<String>,
  key: Int,
  requestScan: (Set<String>, (String) -> Unit) -> Unit,
  onBack: () -> Unit,
  onChanged: () -> Unit,
) {
  // The scope is tied to this composition, so coroutines the model launches in it are cancelled
  // when the screen leaves composition.
  val scope = rememberCoroutineScope()
  // The model outlives recompositions, so it calls through this holder to reach the newest
  // onChanged lambda rather than the one captured when it was built.
  val onChangedLatest = rememberUpdatedState(onChanged)
  // Место снятия определяется по видам назначения.
  val place = UlugchatRemoval.place(destKinds)
  // The when is exhaustive over the three places, so adding a Place value will not compile until
  // it gets a string here.
  val placeRes = when (place) {
    UlugchatRemoval.Place.ULUGCHAT -> com.dalvotra.app.R.string.staff_dest_place_ulugchat
    UlugchatRemoval.Place.TASHKENT -> com.dalvotra.app.R.string.staff_dest_place_tashkent
    UlugchatRemoval.Place.BOTH -> com.dalvotra.app.R.string.staff_dest_place_both
  }
  val placeName = stringResource(placeRes)
  // Keyed only on placeName: a new model, with empty state, is built when the resolved name
  // changes; context, scope and requestScan are taken as they were when that model was built.
  val model = remember(placeName) {
    RemovalModel(context, scope, placeName, requestScan) { onChangedLatest.value() }
  }
  // Runs on first composition, for each new model, and again on each change of key, so the caller
  // can force a reload of the standing list by changing key.
  LaunchedEffect(key, model) { model.loadStanding() }

  // При отказе в разрешении камеры — сообщение об ошибке.
  val permLauncher = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestPermission(),
  ) { ok ->
    if (ok) model.openScanner() else model.showError(context.getString(R.string.staff_camera_needed))
  }

  // System back goes to the same onBack as the on-screen back button.
  BackHandler(onBack = onBack)

  Column(
    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    TextButton(onClick = onBack) { backButtonContent() }
    Text(
      stringResource(R.string.staff_ulc_title),
      fontSize = 21.sp,
      fontWeight = FontWeight.Bold,
    )

    // If permission is already granted the scanner opens at once; otherwise the launcher asks, and
    // its callback above opens the scanner or shows the camera error.
    Button(
      onClick = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
          PackageManager.PERMISSION_GRANTED
        ) {
          model.openScanner()
        } else {
          permLauncher.launch(Manifest.permission.CAMERA)
        }
      },
      modifier = Modifier.fillMaxWidth().height(56.dp),
      shape = fleetButtonShape,
    ) { scanButtonContent() }

    // Ручной ввод: применить — кнопкой или IME Done.
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Each edit keeps what TrackerCode.digits returns, cut to its first 17 characters, so
      // pasting 20 digits keeps the first 17; any edit also clears the shown errors.
      OutlinedTextField(
        value = model.field,
        onValueChange = { v ->
          model.field = TrackerCode.digits(v).take(17)
          model.errors = emptyList()
        },
        label = { codeFieldLabel() },
        keyboardOptions =
          KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { model.submitField() }),
        singleLine = true,
        modifier = Modifier.weight(1f).focusRequester(model.focus),
      )
      Button(
        onClick = { model.submitField() },
        modifier = Modifier.height(52.dp),
        shape = fleetButtonShape,
      ) { submitButtonContent() }
    }

    // Drawn only while the model reports busy, so the layout below shifts down by the bar's height
    // during work.
    if (model.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

    // Each message in the model's error list gets its own red line, in list order.
    for (e in model.errors) {
      Text(
        e,
        color = MaterialTheme.colorScheme.error,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
      )
    }
    // Итог по последнему успешному снятию.
    model.last?.let {
      // A missing plate shows as a dash, and the IMEI shrinks to its last five characters; an IMEI
      // shorter than five shows whole.
      Text(
        stringResource(
          R.string.staff_ulc_done_one,
          it.plate ?: "—",
          it.imei.takeLast(5),
        ),
        color = MaterialTheme.colorScheme.tertiary,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
      )
    }

    // Стояние и список снятых.
    LazyColumn(
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // Read once into a local so the null and empty checks and the items call all use the same
      // snapshot, and so the checks can smart-cast it to non-null.
      val standingList = model.standing
      item {
        StandingHeader(placeName = placeName, standing = standingList)
      }
      // A load error shows only while no list is held; if a list is already loaded, a later error
      // leaves the old list on screen. Null without an error means loading.
      if (model.standingError != null && standingList == null) {
        item { StandingError(model) }
      } else if (standingList == null) {
        item { standingLoadingContent() }
      } else if (standingList.isEmpty()) {
        item { StandingEmpty(placeName = placeName) }
      } else {
        // Rows are keyed by id, so ids must be unique within the list or LazyColumn rejects the
        // duplicate key.
        items(standingList, key = { it.id }) { row -> StandingRow(row) }
      }

      // The removed section, header included, appears only after the first removal; its rows have
      // no key and are tracked by position.
      if (model.removed.isNotEmpty()) {
        item { removedHeaderContent() }
        items(model.removed) { RemovedRow(it) }
      }

      // Trailing space so the last row can scroll clear of the bottom edge.
      item { Spacer(Modifier.height(32.dp)) }
    }
  }

  // Выбор из нескольких кандидатов.
  model.choosing?.let { ch ->
    CandidatesDialog(
      candidates = ch.candidates,
      onPick = model::choose,
      onCancel = { model.choose(null) },
    )
  }
  // Подтверждение снятия трекера вне обслуживаемого места.
  model.ask?.let { q ->
    AlertDialog(
      onDismissRequest = { model.answer(false) },
      title = { Text(stringResource(R.string.staff_dest_outside_title, model.place)) },
      text = {
        Text(
          stringResource(
            R.string.staff_dest_outside_text,
            q.target.imei, q.target.plate ?: "—", model.place,
          ),
          fontSize = 16.sp,
        )
      },
      confirmButton = {
        TextButton(onClick = { model.answer(true) }) { confirmButtonContent() }
      },
      dismissButton = { TextButton(onClick = { model.answer(false) }) { cancelButtonContent() } },
    )
  }
}

@Composable
private fun StandingRow(dto: StaffUlugchatTrackerDto) {
  // Computed against the clock at composition time, so the shown duration changes only when this
  // row recomposes, not on a timer.
  val stood = UlugchatRemoval.stood(dto.since, System.currentTimeMillis())
  // «стоит Nм/NчMм/NдMч» — по времени начала стояния.
  val stoodText = when (stood) {
    // An unknown start gives null, which listOfNotNull below drops, so the row shows the warehouse
    // alone.
    UlugchatRemoval.Stood.Unknown -> null
    is UlugchatRemoval.Stood.Minutes -> stringResource(R.string.staff_ulc_stood_min, stood.min.toInt())
    is UlugchatRemoval.Stood.Hours -> stringResource(R.string.staff_ulc_stood_h, stood.h.toInt(), stood.min.toInt())
    is UlugchatRemoval.Stood.Days -> stringResource(R.string.staff_ulc_stood_d, stood.d.toInt(), stood.h.toInt())
  }
  Card(
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    modifier = Modifier.fillMaxWidth(),
  ) {
    Row(
      modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // With a warehouse "A" and a known duration the second line reads "A · " followed by the
      // duration text; a blank warehouse and unknown duration give an empty join, turned into null
      // so no second line is drawn.
      Column(verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
        // Вторая строка: склад · время стояния.
        val parts = listOfNotNull(
          dto.warehouse?.takeIf { it.isNotBlank() },
          stoodText,
        ).joinToString(" · ").ifEmpty { null }
        Text(dto.plate ?: "—", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        if (parts != null) Text(parts, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
      }
      // The server's tail5 is preferred; only when it is empty are the last five IMEI characters
      // used.
      Text(
        // Последние 5 цифр — крупно и жирно.
        dto.tail5.ifEmpty { dto.imei.takeLast(5) },
        fontSize = 26.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Monospace,
      )
    }
  }
}

@Composable
private fun backButtonContent() = Text(stringResource(R.string.staff_back))

@Composable
private fun scanButtonContent() = Text(stringResource(R.string.staff_accept_scan), fontSize = 18.sp, fontWeight = FontWeight.Medium)

@Composable
private fun codeFieldLabel() = Text(stringResource(R.string.staff_accept_manual))

@Composable
private fun submitButtonContent() = Text(stringResource(R.string.staff_ulc_go), fontSize = 16.sp)

@Composable
private fun confirmButtonContent() = Text(stringResource(R.string.staff_ulc_confirm))

/**
 * Shared by the outside-place dialog and the candidate dialog, so both cancel buttons read the
 * same.
 */
@Composable
private fun cancelButtonContent() = Text(stringResource(R.string.staff_cancel))

@Composable
private fun standingLoadingContent() =
  Text(stringResource(R.string.staff_loading), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)

@Composable
private fun removedHeaderContent() =
  Text(stringResource(R.string.staff_ulc_removed), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)

/** The standing list's heading: the place and, once loaded, how many trackers stand there. */
@Composable
private fun StandingHeader(placeName: String, standing: List<StaffUlugchatTrackerDto>?) {
  // A null list covers both still loading and failed, and in both cases the heading shows without
  // a count.
  Text(
    if (standing == null) stringResource(R.string.staff_ulc_standing, placeName)
    else stringResource(R.string.staff_ulc_standing_count, placeName, standing.size),
    fontSize = 17.sp,
    fontWeight = FontWeight.SemiBold,
  )
}

@Composable
private fun StandingError(model: RemovalModel) {
  Column {
    // orEmpty keeps the Text call valid if the error is cleared between the caller's check and
    // this read.
    Text(model.standingError.orEmpty(), color = MaterialTheme.colorScheme.error, fontSize = 15.sp)
    // Retry calls loadStanding directly, without changing key, so the LaunchedEffect does not run
    // again.
    TextButton(onClick = { model.loadStanding() }) { Text(stringResource(R.string.update_retry)) }
  }
}

@Composable
private fun StandingEmpty(placeName: String) =
  Text(stringResource(R.string.staff_ulc_standing_none, placeName), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)

@Composable
private fun RemovedRow(row: RmDone) =
  Text(stringResource(R.string.staff_ulc_done_one, row.plate ?: "—", row.imei.takeLast(5)), fontSize = 15.sp)

/** The trackers an ambiguous code matches: a tap picks one, cancel drops the code. */
@Composable
internal fun CandidatesDialog(
  candidates: List<StaffCandidateDto>,
  onPick: (StaffCandidateDto) -> Unit,
  onCancel: () -> Unit,
) {
  // There is no confirm button because the choice is made by tapping a row; tapping outside, back,
  // and Cancel all go to onCancel.
  AlertDialog(
    onDismissRequest = onCancel,
    title = { Text(stringResource(R.string.staff_pick_tracker)) },
    text = {
      Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        candidates.forEach { c ->
          TextButton(onClick = { onPick(c) }, modifier = Modifier.fillMaxWidth()) {
            // Null fields are dropped before joining, but blank strings are kept, so a blank plate
            // still leaves its separator.
            Text(listOfNotNull(c.imei, c.plate, c.warehouse).joinToString(" · "), fontSize = 16.sp)
          }
        }
      }
    },
    confirmButton = {},
    dismissButton = { TextButton(onClick = onCancel) { cancelButtonContent() } },
  )
}
