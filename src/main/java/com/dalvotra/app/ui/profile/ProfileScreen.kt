package com.dalvotra.app.ui.profile

import android.content.Context
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Sos
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffSession
import com.dalvotra.app.data.db.DriverRegistrationEntity
import com.dalvotra.app.domain.Repository
import com.dalvotra.app.ui.registration.PhoneField
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("LongMethod")
fun ProfileScreen(context: Context, onBack: () -> Unit) {
    // Resolves a string resource, formatting it only when arguments are given
    fun profileString(ctx: Context, id: Int, vararg args: Any): String =
        if (args.isEmpty()) ctx.getString(id) else ctx.getString(id, *args)

    // Remembered so recomposition reuses one Repository instead of building a new one each frame.
    val repository = remember { Repository(context) }
    val scope = rememberCoroutineScope()
    var form by remember { mutableStateOf<DriverRegistrationEntity?>(null) }
    var cn by remember { mutableStateOf("") }
    var uz by remember { mutableStateOf("") }
    var kg by remember { mutableStateOf("") }
    // Holds "cn", "uz", "kg" or null. Only one phone row can be in edit mode at a time, and
    // tapping another row moves editing there.
    var editing by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // The message text paired with a flag that is true for errors. The flag picks the text colour.
    var notice by remember { mutableStateOf<Pair<String, Boolean>?>(null) }

    // Keyed on Unit, so the registration loads once when the screen enters composition, not on
    // each recomposition.
    LaunchedEffect(Unit) {
        repository.getRegistration().let {
            form = it
            cn = it?.phoneCn.orEmpty()
            uz = it?.phoneUz.orEmpty()
            kg = it?.phoneKg.orEmpty()
        }
    }
    // Save counts as changed only once the registration has loaded and a trimmed field differs
    // from what is stored, so typing only leading or trailing spaces does not enable it.
    val changed = form != null && (
        form?.phoneCn != cn.trim() || form?.phoneUz != uz.trim() || form?.phoneKg != kg.trim()
    )
    // At least one non-blank number is required to save. Blank-only input counts as empty.
    val anyPhone = listOf(cn, uz, kg).any { it.isNotBlank() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(profileString(context, R.string.profile_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            profileString(context, R.string.profile_back),
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF2C3E50),
                    titleContentColor = Color.White,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding)
                .verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(Color.White)) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        profileString(context, R.string.profile_section_account),
                        color = fleetPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // form is still null before loading finishes, and it stays null when no
                    // registration is stored. This text covers both cases.
                    if (form == null) {
                        Text(profileString(context, R.string.profile_loading), color = Color(fleetOnSurfaceVariant))
                    } else {
                        ProfileRow(profileString(context, R.string.last_name), form?.surnameUtf8 ?: "", fleetOnSurface)
                        ProfileRow(profileString(context, R.string.first_name), form?.firstnameUtf8 ?: "", fleetOnSurface)
                        // Optional fields show a "not set" text in the outline colour. Required
                        // fields fall back to an empty string.
                        ProfileRow(
                            profileString(context, R.string.patronymic),
                            form?.patronymicUtf8 ?: profileString(context, R.string.profile_not_set),
                            fleetOutline,
                        )
                        ProfileRow(profileString(context, R.string.date_birth), form?.birthDate ?: "", fleetOnSurface)
                        // The label follows hasDocument, but the number always comes from
                        // documentNumberAscii.
                        ProfileRow(
                            if (form?.hasDocument == true) {
                                profileString(context, R.string.profile_driver_card)
                            } else {
                                profileString(context, R.string.profile_passport_short)
                            },
                            form?.documentNumberAscii ?: "",
                            fleetOnSurface,
                        )
                        ProfileRow(
                            profileString(context, R.string.iin),
                            form?.iinDigits ?: profileString(context, R.string.profile_not_set),
                            fleetOnSurface,
                        )
                        ProfileRow(profileString(context, R.string.profile_tax_status), taxStatusLabel(form?.taxStatus, context), fleetOnSurface)
                        ProfileRow(
                            profileString(context, R.string.email),
                            form?.email ?: profileString(context, R.string.profile_not_set),
                            fleetOutline,
                        )
                    }
                }
            }
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(Color.White)) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text(
                        profileString(context, R.string.profile_section_contact),
                        color = fleetPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The code and the prefix are the same string here. The hint is only a sample
                    // number for the input field.
                    PhoneRow("🇨🇳", "+86", "+86", "131556", cn, editing == "cn", profileString(context, R.string.profile_edit), { editing = "cn" }) { cn = it }
                    PhoneRow("🇺🇿", "+998", "+998", "901234567", uz, editing == "uz", profileString(context, R.string.profile_edit), { editing = "uz" }) { uz = it }
                    PhoneRow("🇰🇬", "+996", "+996", "501234567", kg, editing == "kg", profileString(context, R.string.profile_edit), { editing = "kg" }) { kg = it }
                    notice?.let { (message, isError) ->
                        Text(message, color = if (isError) Color(fleetError) else fleetPrimary)
                    }
                    Button(
                        onClick = {
                            busy = true; editing = null; notice = null
                            scope.launch {
                                // Any failure, including the missing-registration error below,
                                // ends up in onFailure as an error notice instead of escaping the
                                // coroutine.
                                runCatching {
                                    val current = form ?: error("no registration")
                                    repository.updateRegistration(
                                        current.copy(
                                            phoneCn = cn.trim(),
                                            phoneUz = uz.trim(),
                                            phoneKg = kg.trim(),
                                        ),
                                    )
                                    // Reloading after the write makes `changed` compare against
                                    // the stored values again, so Save disables itself until the
                                    // next real edit.
                                    form = repository.getRegistration()
                                }.onSuccess {
                                    // false marks the notice as a success message.
                                    notice = profileString(context, R.string.profile_saved) to false
                                }
                                    .onFailure { notice = profileString(context, R.string.profile_save_error) to true }
                                // Runs after either outcome, so the button always becomes usable
                                // again.
                                busy = false
                            }
                        },
                        enabled = !busy && changed && anyPhone,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = fleetPrimary,
                            contentColor = fleetOnPrimary,
                            disabledContentColor = fleetOnPrimary,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            if (busy) {
                                profileString(context, R.string.profile_busy)
                            } else {
                                profileString(context, R.string.profile_save)
                            },
                        )
                    }
                }
            }
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(Color.White)) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        profileString(context, R.string.contact_support_title),
                        color = fleetPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The position in this list is the index passed to supportRegionLabel, so
                    // reordering the entries changes which region label each one gets.
                    listOf(
                        SupportApi.PHONE_EDOST to repository.settings.supportPhoneEdost,
                        SupportApi.PHONE_QUIKSO to repository.settings.supportPhoneQuikso,
                    ).forEachIndexed { index, (phone, saved) ->
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clickable { dialPhone(context, phone) }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Filled.Phone, null, tint = fleetAccent)
                            Column(
                                modifier = Modifier.padding(start = 12.dp).weight(1f),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                // A number saved in settings is shown in preference to the
                                // built-in one. A blank saved value falls back to the built-in
                                // number.
                                Text(saved.ifBlank { phone }, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                                Text(
                                    supportRegionLabel(index, context),
                                    color = Color(fleetOnSurfaceVariant),
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                    OutlinedButton(
                        onClick = { dialPhone(context, repository.settings.sosPhone) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(Icons.Filled.Sos, null, tint = Color(fleetError))
                        Text(
                            profileString(context, R.string.contact_support_sos),
                            modifier = Modifier.padding(start = 8.dp),
                            color = Color(fleetError),
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // The department text is built from the localised template passed in.
                    Text(
                        repository.settings.getDepartmentAboutText(
                            profileString(context, R.string.contact_support_about),
                        ),
                        color = Color(fleetOnSurfaceVariant),
                        fontSize = 12.sp,
                    )
                }
            }
            AccountDeletionCard(context)
            // This only raises the shared StaffSession flag. The screen itself does not navigate.
            TextButton(
                onClick = { StaffSession.loginRequested.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(profileString(context, R.string.profile_login), color = fleetAccent)
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
private fun PhoneRow(
    flag: String,
    code: String,
    prefix: String,
    hint: String,
    value: String,
    editing: Boolean,
    editLabel: String,
    onEdit: () -> Unit,
    onChange: (String) -> Unit,
) {
    if (editing) {
        // Remembered inside the editing branch, so each new edit session gets a fresh requester.
        val focusRequester = remember { FocusRequester() }
        // requestFocus throws if the requester is not yet attached to a node. Wrapping it lets a
        // failed focus attempt pass silently. The effect runs each time this row enters editing
        // mode.
        LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
        PhoneField(
            title = "$flag $code",
            prefix = prefix,
            hint = hint,
            value = value,
            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
            onChange = onChange,
        )
    } else {
        Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onEdit), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("$flag $code", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                Text(
                    if (value.isBlank()) "—" else "$prefix $value",
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, editLabel, tint = MaterialTheme.colorScheme.primary) }
        }
    }
}
