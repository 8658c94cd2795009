/*
 * Shows the registration step for choosing a document kind inside StepScaffold. It offers either
 * three capture buttons plus a manual-entry button or, once manual entry is picked,
 * ManualDocKindButtons with the form and scan state passed straight through. A capture choice goes
 * to onCapture unless the form already holds a photo or number for a different kind; then
 * confirmDocKind keeps the choice until the dialog is confirmed or dismissed. Back first leaves
 * manual picking and only then returns to the Phones step.
 */
package com.dalvotra.app.ui.registration

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.data.db.DriverRegistrationEntity
import com.dalvotra.app.data.mrz.MrzParser
import com.dalvotra.app.domain.Repository
import com.dalvotra.app.ui.fleetButtonShape
import kotlinx.coroutines.CoroutineScope

/**
 * The document to photograph (passport, CN ID, licence) or manual entry without a photo, which
 * then asks which document it is. Changing a document that was already read or shot asks first.
 */
@Composable
internal fun DocTypeStep(
    scope: CoroutineScope,
    repository: Repository,
    scanMessage: MutableState<String?>,
    suspectFields: MutableState<List<MrzParser.Suspect>>,
    step: MutableState<Step>,
    manualPick: MutableState<Boolean>,
    form: MutableState<DriverRegistrationEntity>,
    formGen: MutableState<Long>,
    context: Context,
    onCapture: (docKind: String) -> Unit,
    onSelect: (String) -> Unit,
) {
    // Null means no dialog; otherwise it holds the kind waiting for confirmation.
    val confirmDocKind = remember { mutableStateOf<String?>(null) }
    // The form counts as started once it has either a document photo path or a document number.
    val started = form.value.passportPhotoPath.isNotBlank() || form.value.docNumber.isNotBlank()
    // For example, with a started passport form, tapping "cn_id" opens the dialog, while tapping
    // "passport" again captures directly.
    val choose: (String) -> Unit = { docKind ->
        if (started && docKind != form.value.docKind) confirmDocKind.value = docKind else onCapture(docKind)
    }
    // onNext is null and onRetry does nothing, so the scaffold offers no way forward except the
    // buttons in the content.
    StepScaffold(
        content = {
            Text(registrationString(context, R.string.reg_doc_kind), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (manualPick.value) {
                ManualDocKindButtons(scope, repository, scanMessage, suspectFields, step, manualPick, form, formGen, context)
            } else {
                val modifier = Modifier.fillMaxWidth().height(50.dp)
                // The kind strings "passport", "cn_id" and "license" are what choose compares
                // against form.docKind.
                Button(onClick = { choose("passport") }, modifier, shape = fleetButtonShape, content = RegistrationFlowPassportButtonText(context))
                Button(onClick = { choose("cn_id") }, modifier, shape = fleetButtonShape, content = RegistrationFlowCnIdButtonText(context))
                Button(onClick = { choose("license") }, modifier, shape = fleetButtonShape, content = RegistrationFlowLicenseButtonText(context))
                OutlinedButton(
                    onClick = { manualPick.value = true },
                    modifier = modifier,
                    shape = fleetButtonShape,
                    content = RegistrationFlowManualNoPhotoButtonText(context),
                )
            }
        },
        entity = form.value,
        onBack = { if (manualPick.value) manualPick.value = false else step.value = Step.Phones },
        onNext = null,
        onRetry = {},
        onSelect = onSelect,
    )
    // Confirming clears the pending kind before calling onCapture; dismissing only clears it.
    confirmDocKind.value?.let { docKind ->
        AlertDialog(
            onDismissRequest = { confirmDocKind.value = null },
            text = { Text(registrationString(context, R.string.reg_change_doc_text)) },
            confirmButton = {
                TextButton(onClick = { confirmDocKind.value = null; onCapture(docKind) }) {
                    ChangeDocConfirmLabel(context).invoke(this)
                }
            },
            dismissButton = { ChangeDocCancelButton(confirmDocKind, context).invoke() },
        )
    }
}

