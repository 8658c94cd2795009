/*
 * Shows the whole draft on one screen: the personal fields, the phones and the photo sides, each
 * card followed by a button that jumps back to the step that edits it. Submit writes the form as
 * pending through persistForm and switches to the Pending step at once. Only after that save job
 * completes does it ask the repository to send. Retaking a photo sets the shared retaking flag
 * before switching steps, so the capture step knows to come back here. The small helpers below map
 * photo sides and document kinds to string ids.
 */
package com.dalvotra.app.ui.registration

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.data.db.DriverRegistrationEntity
import com.dalvotra.app.domain.DateInput
import com.dalvotra.app.domain.RegistrationParts
import com.dalvotra.app.domain.Repository
import com.dalvotra.app.ui.fleetButtonShape
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Everything the driver entered, with an edit for each part and a retake for each photo. Submit
 * marks the registration pending, saves it, and sends it in the background.
 */
@Composable
internal fun ReviewStep(
    repository: Repository,
    form: MutableState<DriverRegistrationEntity>,
    formGen: MutableState<Long>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    retaking: MutableState<Boolean>,
    step: MutableState<Step>,
    context: Context,
    onSelect: (String) -> Unit,
) {
    val f = form.value
    // Formats a string id with arguments; the cards receive it to build their own labels.
    val s: (Int, Array<Any>) -> String = { id, args -> context.getString(id, *args) }
    // An edit only switches the step; the form is left as it is, so the target step opens on the
    // current values.
    val edit: @Composable (Step) -> Unit = { target ->
        TextButton(onClick = { step.value = target }) { EditLabelContent(s(R.string.profile_edit, emptyArray())).invoke(this) }
    }
    // persistForm sets form.value synchronously and returns the job that writes the row. That job
    // is joined before submitting, so the send cannot run ahead of the saved pending row.
    val submit: () -> Unit = {
        val saved = persistForm(
            scope, form, formGen, repository,
            form.value.copy(status = "pending", submittedAt = System.currentTimeMillis(), step = Step.Pending.toString()),
        )
        scope.launch {
            saved.join()
            clearSubmitErrorAndSubmit(repository, context)
        }
        scope.launch { awaitJobThenStartWatch(saved, context) }
        step.value = Step.Pending
    }
    // Submit lives inside the content, enabled only while busy is false and RegistrationParts
    // reports no missing photo, so the scaffold gets no onNext. Its retry resends without saving
    // the form again.
    StepScaffold(
        content = {
            Card(modifier = Modifier.fillMaxWidth()) { ReviewStepContent(f) { id, args -> context.getString(id, *args) }.invoke(this) }
            edit(Step.Fields)
            Card(modifier = Modifier.fillMaxWidth()) { with(ReviewStepPhones(f, s)) { Content() } }
            edit(Step.Phones)
            Card(modifier = Modifier.fillMaxWidth()) {
                with(
                    ReviewStepPhotos(f, { side ->
                        retaking.value = true
                        // The side picks the capture step: FRONT goes to DocCamera, BACK to
                        // DocBack, and any other side, such as the selfie, to SelfieCamera.
                        step.value = when (side) {
                            RegistrationParts.FRONT -> Step.DocCamera
                            RegistrationParts.BACK -> Step.DocBack
                            else -> Step.SelfieCamera
                        }
                    }, s),
                ) { Content() }
            }
            Button(
                onClick = submit,
                enabled = !busy.value && RegistrationParts.missingPhotos(f).isEmpty(),
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = fleetButtonShape,
            ) { with(ReviewStepSubmit(s)) { Content() } }
        },
        entity = f,
        onBack = { step.value = Step.SelfieCamera },
        onNext = null,
        onRetry = { scope.launch { clearSubmitErrorAndSubmit(repository, context) } },
        onSelect = onSelect,
    )
}

/** One labelled value; an empty value shows a dash. */
@Composable
internal fun ReviewRow(label: String, value: String) {
    // Label and value take equal halves of the row's width.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Text(label, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        // A value of only spaces counts as blank, so it too shows the dash.
        Text(value.ifBlank { "—" }, modifier = Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** One photo of the registration: taken or not, with its retake button. */
@Composable
internal fun PhotoRow(desc: String, path: String, retakeLabel: String, notSetLabel: String, onRetake: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Column(modifier = Modifier.weight(1f).padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(desc, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Only whether a path is set is shown, not the photo itself; the file is not checked
            // here.
            Text(if (path.isBlank()) notSetLabel else "✓", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        TextButton(onClick = onRetake) { Text(retakeLabel) }
    }
}

/** The label of a photo side for the document kind. */
internal fun photoLabel(side: String, docKind: String): Int = when {
    // The license check must come first, because every other kind's back side falls to the cn_id
    // label. A passport's BACK therefore also gets reg_photo_back_cn_id, and every FRONT side gets
    // reg_photo_doc.
    side == RegistrationParts.BACK && docKind == "license" -> R.string.reg_photo_back_license
    side == RegistrationParts.BACK -> R.string.reg_photo_back_cn_id
    side == RegistrationParts.SELFIE -> R.string.reg_photo_selfie
    else -> R.string.reg_photo_doc
}

/** The name of a document kind. */
internal fun docKindLabel(docKind: String): Int = when (docKind) {
    "cn_id" -> R.string.reg_cn_id
    "license" -> R.string.reg_license
    else -> R.string.reg_passport
}

/** A stored date as DD/MM/YYYY. */
internal fun formatDate(value: String): String = DateInput.format(value)
