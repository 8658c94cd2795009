/*
 * Shows one full-width outlined button for each of three document kinds, passport, cn_id and
 * license, stacked with 8 dp gaps. A click first sets manualPick to false. It then passes the
 * chosen kind to manualDocument, along with the form, form generation counter, repository, scan
 * message, suspect fields and step states.
 */
package com.dalvotra.app.ui.registration

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalvotra.app.R
import com.dalvotra.app.data.db.DriverRegistrationEntity
import com.dalvotra.app.data.mrz.MrzParser
import com.dalvotra.app.domain.Repository
import com.dalvotra.app.ui.fleetButtonShape
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ManualDocKindButtons(
  scope: CoroutineScope,
  repository: Repository,
  scanMessage: MutableState<String?>,
  suspectFields: MutableState<List<MrzParser.Suspect>>,
  step: MutableState<Step>,
  manualPick: MutableState<Boolean>,
  form: MutableState<DriverRegistrationEntity>,
  formGen: MutableState<Long>,
  context: Context,
) {
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    // Each pair maps the kind string given to manualDocument to the string resource shown on its
    // button, so a new entry here adds another button.
    listOf(
      "passport" to R.string.reg_passport,
      "cn_id" to R.string.reg_cn_id,
      "license" to R.string.reg_license,
    ).forEach { (docKind, labelRes) ->
      OutlinedButton(
        onClick = {
          manualPick.value = false
          manualDocument(
            form,
            scope,
            formGen,
            repository,
            scanMessage,
            suspectFields,
            step,
            docKind,
          )
        },
        modifier = Modifier.fillMaxWidth(),
        shape = fleetButtonShape,
      ) { OutlinedButtonLabel(labelRes, context) }
    }
  }
}
