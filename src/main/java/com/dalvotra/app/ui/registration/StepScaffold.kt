/*
 * Draws the common frame that registration steps render through, and the list and summary views
 * built on it. StepScaffold stacks a top row with back and the language picker, an error card
 * driven by the entity's submitError and submitErrorFatal, the step's own content, and an optional
 * Next button. All of it scrolls as one column. ListStep feeds it one button per language, and
 * SummaryStep lays out a read-only view of the form with a single confirm button.
 */
package com.dalvotra.app.ui.registration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.data.db.DriverRegistrationEntity
import com.dalvotra.app.domain.RegistrationParts
import com.dalvotra.app.ui.AppLanguages
import com.dalvotra.app.ui.LanguageButton
import com.dalvotra.app.ui.fleetButtonShape

/**
 * The frame of a step: back and the language button on top, the submit error of [entity] with
 * a retry while it is not final, the step's [content], and Next when [onNext] is given.
 */
@Composable
internal fun StepScaffold(
    content: @Composable () -> Unit,
    entity: DriverRegistrationEntity,
    onBack: (() -> Unit)?,
    onNext: (() -> Unit)?,
    onRetry: () -> Unit,
    onSelect: (String) -> Unit,
) {
    val context = LocalContext.current
    // The scroll comes before the padding, so the padding scrolls with the content and the last
    // item keeps its 16dp margin at the bottom.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth()) {
            if (onBack != null) TextButton(onClick = onBack) { BackButtonLabel(context) }
            Spacer(Modifier.weight(1f))
            // The language button reports a pick through onSelect, the same callback the step
            // passes in for its own choices.
            LanguageButton(onPick = onSelect)
        }
        // The card appears whenever the given entity holds a nonblank submitError, whatever the
        // step; the error is read from the entity passed in, not fetched.
        if (entity.submitError.isNotBlank()) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
            ) {
                Text(entity.submitError, modifier = Modifier.padding(12.dp), fontSize = 14.sp)
                // A fatal error is shown without the retry button; a non-fatal one offers onRetry,
                // which does nothing for steps that pass an empty lambda.
                if (!entity.submitErrorFatal) {
                    TextButton(onClick = onRetry) { Text(registrationString(context, R.string.update_retry)) }
                }
            }
        }
        content()
        // Steps that draw their own gated Next, such as the phones and review steps, pass null
        // here so no second button appears.
        if (onNext != null) {
            Button(
                onClick = onNext,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = fleetButtonShape,
            ) { Text(registrationString(context, R.string.reg_next)) }
        }
    }
}

/**
 * A titled list of language codes. The current one is filled and goes on as it is ([onDone]);
 * another one is chosen through [onSelect].
 */
@Composable
internal fun ListStep(
    content: @Composable () -> Unit,
    entity: DriverRegistrationEntity,
    text: String,
    items: List<String>,
    onSelect: (String) -> Unit,
    onBack: (() -> Unit)?,
    onNext: (() -> Unit)?,
    onDone: () -> Unit,
) {
    StepScaffold(
        content = {
            Text(text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            items.forEach { item ->
                val modifier = Modifier.fillMaxWidth().height(50.dp)
                // Compared with AppLanguages.current() on each composition, so after a language
                // switch the filled button follows the new code.
                if (item == AppLanguages.current()) {
                    Button(onClick = onDone, modifier = modifier, shape = fleetButtonShape) {
                        Text(AppLanguages.name(item), fontSize = 17.sp)
                    }
                } else {
                    OutlinedButton(onClick = { onSelect(item) }, modifier = modifier, shape = fleetButtonShape) {
                        Text(AppLanguages.name(item), fontSize = 17.sp)
                    }
                }
            }
            content()
        },
        entity = entity,
        onBack = onBack,
        onNext = onNext,
        onRetry = {},
        onSelect = onSelect,
    )
}

/**
 * What the driver sent: [kindLabel]..[partsLabel] name the rows (document kind, surname, given names,
 * document number, country, birth date, expiry, phones, parts sent), [note] says where the
 * registration stands and [confirmLabel] is the button that runs [onConfirm].
 */
@Composable
internal fun SummaryStep(
    kindLabel: String,
    surnameLabel: String,
    givenNamesLabel: String,
    numberLabel: String,
    countryLabel: String,
    birthDateLabel: String,
    expiryLabel: String,
    phonesLabel: String,
    partsLabel: String,
    confirmLabel: String,
    form: DriverRegistrationEntity,
    note: String,
    onConfirm: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Text(note, modifier = Modifier.padding(12.dp), fontSize = 15.sp)
        }
        // The kind resolves through docKindLabel, so a blank or unknown kind reads as the passport
        // label.
        ReviewRow(kindLabel, registrationString(LocalContext.current, docKindLabel(form.docKind)))
        ReviewRow(surnameLabel, form.surname)
        ReviewRow(givenNamesLabel, form.givenNames)
        ReviewRow(numberLabel, form.docNumber)
        ReviewRow(countryLabel, form.docCountry)
        // Stored dates go through DateInput.format to read as DD/MM/YYYY.
        ReviewRow(birthDateLabel, formatDate(form.birthDate))
        ReviewRow(expiryLabel, formatDate(form.docExpiresOn))
        // Blank numbers are dropped before joining. With only the first and third set, the row
        // reads those two separated by a comma; with none set, it shows ReviewRow's dash.
        ReviewRow(phonesLabel, listOf(form.phoneCn, form.phoneUz, form.phoneKg).filter { it.isNotBlank() }.joinToString(", "))
        // Shown as done over total from RegistrationParts.of, for instance 3/4 when one of four
        // parts is still missing.
        ReviewRow(partsLabel, RegistrationParts.of(form).let { "${it.done}/${it.total}" })
        Button(
            onClick = onConfirm,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = fleetButtonShape,
        ) { Text(confirmLabel) }
    }
}
