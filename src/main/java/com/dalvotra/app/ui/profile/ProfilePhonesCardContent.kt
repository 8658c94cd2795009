/*
 * Builds the profile card for editing three phone numbers (CN, UZ, KG) and saving them. All state
 * is held by the caller and passed in as MutableState, so this composable only reads and writes
 * it. editingState holds one country code, which means at most one row is editable at a time. The
 * save button sets busy and clears the notice, then launches savePhones in the caller's scope.
 * That call clears edit mode, sends the numbers, sets the notice, reloads formState and finally
 * clears busy.
 */
package com.dalvotra.app.ui.profile

import android.content.Context
import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.data.db.DriverRegistrationEntity
import com.dalvotra.app.domain.Repository
import com.dalvotra.app.ui.fleetButtonShape
import com.dalvotra.app.ui.trip.lastKnown
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.ProfilePhonesCardContent(
    changed: Boolean,
    anyPhone: Boolean,
    context: Context,
    scope: CoroutineScope,
    repository: Repository,
    cnState: MutableState<String>,
    uzState: MutableState<String>,
    kgState: MutableState<String>,
    editingState: MutableState<String>,
    busyState: MutableState<Boolean>,
    noticeState: MutableState<Pair<String, Boolean>?>,
    formState: MutableState<DriverRegistrationEntity?>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = profileString(context, R.string.reg_phones),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = profileString(context, R.string.profile_phones_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp
        )
        // A row is editable only when editingState equals its code. Tapping edit on the UZ row
        // while CN is open sets the value to "UZ", which closes CN. An empty string leaves every
        // row read-only.
        PhoneRow(
            flag = "🇨🇳",
            label = profileString(context, R.string.reg_phone_cn),
            prefix = "+86",
            placeholder = "138 0013 8000",
            value = cnState.value,
            editing = editingState.value == "CN",
            editLabel = profileString(context, R.string.profile_edit),
            onEdit = { editingState.value = "CN" },
            onChange = { cnState.value = it }
        )
        Divider()
        PhoneRow(
            flag = "🇺🇿",
            label = profileString(context, R.string.reg_phone_uz),
            prefix = "+998",
            placeholder = "90 123 45 67",
            value = uzState.value,
            editing = editingState.value == "UZ",
            editLabel = profileString(context, R.string.profile_edit),
            onEdit = { editingState.value = "UZ" },
            onChange = { uzState.value = it }
        )
        Divider()
        PhoneRow(
            flag = "🇰🇬",
            label = profileString(context, R.string.reg_phone_kg),
            prefix = "+996",
            placeholder = "555 123 456",
            value = kgState.value,
            editing = editingState.value == "KG",
            editLabel = profileString(context, R.string.profile_edit),
            onEdit = { editingState.value = "KG" },
            onChange = { kgState.value = it }
        )
        // busyState is true from the save tap until savePhones has set the notice and reloaded
        // formState, so the bar also covers that reload.
        if (busyState.value) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().height(4.dp)
            )
        }
        // The pair is (message, isError): true draws the message in the theme's error colour,
        // false in a fixed green. Each save tap sets it to null, so an old message is gone while
        // the new save runs.
        noticeState.value?.let { (message, isError) ->
            Text(
                text = message,
                color = if (isError) {
                    MaterialTheme.colorScheme.error
                } else {
                    Color(0xFF2E7D32)
                },
                fontSize = 14.sp
            )
        }
        Button(
            onClick = {
                busyState.value = true
                noticeState.value = null
                val location = lastKnown(context)
                scope.launch {
                    savePhones(
                        repository = repository,
                        location = location,
                        cnState = cnState,
                        uzState = uzState,
                        kgState = kgState,
                        busyState = busyState,
                        formState = formState,
                        editingState = editingState,
                        context = context,
                        noticeState = noticeState
                    )
                }
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !busyState.value && changed && anyPhone,
            shape = fleetButtonShape
        ) {
            Text(profileString(context, R.string.profile_save_button))
        }
        // This warning appears under exactly the condition that, by itself, keeps the save button
        // disabled.
        if (!anyPhone) {
            Text(
                text = profileString(context, R.string.profile_no_phone),
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp
            )
        }
    }
}

/**
 * Sends the three numbers with the phone's last known [location] through
 * [Repository.updatePhones]. The server's refusal shows its reason; no network shows the save
 * error.
 */
internal suspend fun savePhones(
    repository: Repository,
    location: Location?,
    cnState: MutableState<String>,
    uzState: MutableState<String>,
    kgState: MutableState<String>,
    busyState: MutableState<Boolean>,
    formState: MutableState<DriverRegistrationEntity?>,
    editingState: MutableState<String>,
    context: Context,
    noticeState: MutableState<Pair<String, Boolean>?>,
) {
    // Edit mode is cleared before the repository call, so every row goes back to read-only
    // whatever the result turns out to be.
    editingState.value = ""
    val result = repository.updatePhones(
        cnState.value, uzState.value, kgState.value, location?.latitude, location?.longitude,
    )
    // The when covers all three results. Saved is the only case that gives a non-error notice, and
    // Offline uses a local string instead of text from the server.
    noticeState.value = when (result) {
        Repository.PhonesResult.Saved -> profileString(context, R.string.profile_saved) to false
        is Repository.PhonesResult.Rejected -> result.reason to true
        Repository.PhonesResult.Offline -> profileString(context, R.string.profile_save_error) to true
    }
    // formState is reloaded after every result, Rejected and Offline included, so the form shows
    // whatever the repository holds after the attempt.
    formState.value = repository.getRegistration()
    // Busy is cleared last, so the progress bar stays visible and the button stays disabled until
    // the reload above has returned.
    busyState.value = false
}
