/*
 * Shows three phone fields, one per country prefix, and a Next button that appears only once any
 * of them holds a digit. Each edit is written straight into the shared form state as a fresh copy
 * of the entity. Nothing is saved here: the flow's onNext persists the form before moving on.
 * PhoneField keeps only digits, so the stored numbers never carry the shown prefix or any
 * separators.
 */
package com.dalvotra.app.ui.registration

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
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
import com.dalvotra.app.ui.fleetButtonShape

/** The driver's numbers in China, Uzbekistan and Kyrgyzstan; Next needs at least one. */
@Composable
internal fun PhonesStep(
    form: MutableState<DriverRegistrationEntity>,
    onBack: () -> Unit,
    onNext: () -> Unit,
    onSelect: (String) -> Unit,
) {
    val context = LocalContext.current
    // Resolves a string id with format arguments; stepText calls it with an empty array, so the
    // ids used here need none.
    val getString: (Int, Array<Any?>) -> String = { id, args -> context.getString(id, *args) }
    val f = form.value
    StepScaffold(
        content = {
            Text(stepText(getString, R.string.reg_phones), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            PhoneField("🇨🇳 ${stepText(getString, R.string.reg_phone_cn)}", "+86", "138 0000 0000", f.phoneCn, Modifier.fillMaxWidth()) {
                // Copies form.value rather than f, so an edit builds on the latest form and not on
                // the snapshot this composition read.
                form.value = form.value.copy(phoneCn = it)
            }
            PhoneField("🇺🇿 ${stepText(getString, R.string.reg_phone_uz)}", "+998", "90 123 45 67", f.phoneUz, Modifier.fillMaxWidth()) {
                form.value = form.value.copy(phoneUz = it)
            }
            PhoneField("🇰🇬 ${stepText(getString, R.string.reg_phone_kg)}", "+996", "555 123 456", f.phoneKg, Modifier.fillMaxWidth()) {
                form.value = form.value.copy(phoneKg = it)
            }
            if (listOf(f.phoneCn, f.phoneUz, f.phoneKg).all { it.isBlank() }) {
                Text(stepText(getString, R.string.profile_no_phone), color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
            } else {
                Button(
                    onClick = onNext,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = fleetButtonShape,
                    content = PhonesStepNextButtonText(getString),
                )
            }
        },
        entity = f,
        onBack = onBack,
        onNext = null,
        onRetry = {},
        onSelect = onSelect,
    )
}

/** A phone number without its country [prefix], which stands before the field; digits only. */
@Composable
fun PhoneField(
    title: String,
    prefix: String,
    hint: String,
    value: String,
    modifier: Modifier = Modifier,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = { v -> onChange(v.filter { it.isDigit() }) },
        modifier = modifier,
        label = { Text(title) },
        prefix = { Text("$prefix ") },
        placeholder = { Text(hint) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        singleLine = true,
    )
}
