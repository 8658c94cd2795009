package com.dalvotra.app.ui.registration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.data.db.DriverRegistrationEntity
import com.dalvotra.app.data.mrz.MrzParser
import com.dalvotra.app.domain.DateInput

/**
 * The document fields, as read or to be typed. Fields the scan doubts are marked; the names are
 * required and a date must be whole or empty. A rejected registration shows why on top.
 */
@Composable
internal fun FieldsStep(
    form: MutableState<DriverRegistrationEntity>,
    suspectFields: List<MrzParser.Suspect>,
    scanMessage: String?,
    entryError: MutableState<String?>,
    onBack: () -> Unit,
    onNext: () -> Unit,
    onSelect: (String) -> Unit,
) {
    val context = LocalContext.current
    val f = form.value
    val edit: (DriverRegistrationEntity) -> Unit = { form.value = it.copy(editedByDriver = true); entryError.value = null }
    val field: @Composable (Int, String, MrzParser.Suspect?, KeyboardType, (String) -> Unit) -> Unit =
        { label, value, suspect, keyboard, onChange ->
            OutlinedTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(registrationString(context, label)) },
                isError = suspect != null && suspect in suspectFields,
                keyboardOptions = KeyboardOptions(keyboardType = keyboard),
                singleLine = true,
            )
        }
    StepScaffold(
        content = {
            if (f.rejectionReason.isNotBlank()) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                    content = FieldsStepRejectionReason({ id, args -> context.getString(id, *args) }, f).content,
                )
            }
            Text(registrationString(context, docKindLabel(f.docKind)), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            scanMessage?.let { Text(it, fontSize = 14.sp) }
            field(R.string.reg_surname, f.surname, MrzParser.Suspect.NAME, KeyboardType.Text) { edit(form.value.copy(surname = it)) }
            field(R.string.reg_given_names, f.givenNames, MrzParser.Suspect.NAME, KeyboardType.Text) { edit(form.value.copy(givenNames = it)) }
            field(R.string.reg_doc_number, f.docNumber, MrzParser.Suspect.DOCUMENT_NUMBER, KeyboardType.Text) { edit(form.value.copy(docNumber = it)) }
            field(R.string.reg_doc_country, f.docCountry, null, KeyboardType.Text) { edit(form.value.copy(docCountry = it)) }
            field(R.string.reg_birth_date, DateInput.format(f.birthDate), MrzParser.Suspect.BIRTH_DATE, KeyboardType.Number) {
                edit(form.value.copy(birthDate = DateInput.format(it)))
            }
            field(R.string.reg_doc_expires, DateInput.format(f.docExpiresOn), MrzParser.Suspect.EXPIRY_DATE, KeyboardType.Number) {
                edit(form.value.copy(docExpiresOn = DateInput.format(it)))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("M" to R.string.reg_sex_m, "F" to R.string.reg_sex_f).forEach { (sex, label) ->
                    FilterChip(
                        selected = f.sex == sex,
                        onClick = { edit(form.value.copy(sex = sex)) },
                        label = { Text(registrationString(context, label)) },
                    )
                }
            }
            field(R.string.reg_personal_number, f.personalNumber, MrzParser.Suspect.PERSONAL_NUMBER, KeyboardType.Text) {
                edit(form.value.copy(personalNumber = it))
            }
            if (f.docKind == "license") {
                field(R.string.reg_license_categories, f.licenseCategories, null, KeyboardType.Text) {
                    edit(form.value.copy(licenseCategories = it))
                }
            }
            entryError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 14.sp) }
        },
        entity = f,
        onBack = onBack,
        onNext = {
            val ok = form.value.surname.isNotBlank() && form.value.givenNames.isNotBlank() &&
                DateInput.isValid(form.value.birthDate) && DateInput.isValid(form.value.docExpiresOn)
            if (ok) onNext() else entryError.value = registrationString(context, R.string.reg_fields_invalid)
        },
        onRetry = {},
        onSelect = onSelect,
    )
}
