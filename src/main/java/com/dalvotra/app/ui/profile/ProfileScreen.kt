/*
 * Builds a Compose profile screen that loads the stored driver registration once and shows its
 * account fields read-only. It also shows phone, profile, support, account-deletion and
 * staff-entry cards in one scrolling column. ProfileScreen creates the form, phone-text, editing,
 * busy and notice state. It passes those MutableState holders themselves to
 * ProfilePhonesCardContent, so that card and the screen work on the same values. The screen
 * derives changed and anyPhone from the same values on each recomposition. PhoneRow shows one
 * phone value either as a tappable line or as an input field that asks for focus when it appears.
 */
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import com.dalvotra.app.domain.DispatcherContact
import com.dalvotra.app.domain.Repository
import com.dalvotra.app.ui.registration.PhoneField

private val fleetPrimary = Color(0xFF2C3E50)
private val fleetOnSurface = Color(0xFF1C1B1F)
/**
 * Held as a raw ARGB Long rather than a Color, so each use wraps it in Color(...).
 */
private const val fleetOnSurfaceVariant = 0xFF5F6B7A
private val fleetAccent = Color(0xFF1E88E5)

// Resolves a string resource, formatting it only when arguments are given
internal fun profileString(ctx: Context, id: Int, vararg args: Any): String =
    if (args.isEmpty()) ctx.getString(id) else ctx.getString(id, *args)

/**
 * Entry composable for the profile; onBack is wired only to the top bar's arrow button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("LongMethod")
fun ProfileScreen(context: Context, onBack: () -> Unit) {
    // Remembered so recompositions reuse one Repository instead of building a new one each time.
    val repository = remember { Repository(context) }
    val scope = rememberCoroutineScope()
    // Each value keeps both its MutableState holder and a delegated var: the delegate is for
    // reading and writing here, the holder is what the phone card receives.
    val formState = remember { mutableStateOf<DriverRegistrationEntity?>(null) }
    var form by formState
    val cnState = remember { mutableStateOf("") }
    var cn by cnState
    val uzState = remember { mutableStateOf("") }
    var uz by uzState
    val kgState = remember { mutableStateOf("") }
    var kg by kgState
    // Holds "CN", "UZ", "KG" or "" (none). Only one phone row can be in edit mode at a time, and
    // tapping another row moves editing there.
    val editingState = remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    val noticeState = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Collected as Compose state, so every emission of the observed flow recomposes the support
    // card with the new contact.
    val contact by DispatcherContact.observe(context).collectAsState()

    // Keyed on Unit, so the load runs once when the screen enters composition, not on
    // recomposition. A null registration leaves form null and all three phone fields empty.
    LaunchedEffect(Unit) {
        repository.getRegistration().let {
            form = it
            cn = it?.phoneCn.orEmpty()
            uz = it?.phoneUz.orEmpty()
            kg = it?.phoneKg.orEmpty()
        }
    }
    // False while form is null. Otherwise it compares stored numbers with trimmed input. For
    // example, a stored "123" against a typed "123 " trims to equal, so only whitespace edits do
    // not count as a change.
    val changed = form != null && (
        form?.phoneCn != cn.trim() || form?.phoneUz != uz.trim() || form?.phoneKg != kg.trim()
    )
    // isNotBlank makes a field holding only spaces count as empty.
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
                    containerColor = fleetPrimary,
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
                    // Until the load sets form, the card shows only the loading text instead of
                    // the rows.
                    if (form == null) {
                        Text(profileString(context, R.string.profile_loading), color = Color(fleetOnSurfaceVariant))
                    } else {
                        ProfileRow(profileString(context, R.string.last_name), form?.surname ?: "", fleetOnSurface)
                        ProfileRow(profileString(context, R.string.first_name), form?.givenNames ?: "", fleetOnSurface)
                        ProfileRow(profileString(context, R.string.date_birth), form?.birthDate ?: "", fleetOnSurface)
                        // The label follows docKind, but the number always comes from docNumber.
                        ProfileRow(
                            if (form?.docKind == "license") {
                                profileString(context, R.string.profile_driver_card)
                            } else {
                                // Any docKind other than "license" or "cn_id", including null,
                                // falls back to the short passport label.
                                profileString(context, if (form?.docKind == "cn_id") R.string.reg_cn_id else R.string.profile_passport_short)
                            },
                            form?.docNumber ?: "",
                            fleetOnSurface,
                        )
                        // An optional field shows a "not set" text while empty.
                        ProfileRow(
                            profileString(context, R.string.iin),
                            form?.personalNumber.orEmpty().ifBlank { profileString(context, R.string.profile_not_set) },
                            fleetOnSurface,
                        )
                    }
                }
            }
            // Arguments are positional, so this order must match the parameter order of
            // ProfilePhonesCardContent.
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(Color.White)) {
                ProfilePhonesCardContent(
                    changed, anyPhone, context, scope, repository, cnState, uzState, kgState,
                    editingState, busyState, noticeState, formState,
                )
            }
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(Color.White)) {
                // ProfileCardContent is not remembered, so a new instance is built on each
                // recomposition before render() is called on it as receiver.
                with(ProfileCardContent(repository, context)) { render() }
            }
            Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(Color.White)) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        profileString(context, R.string.contact_support_title),
                        color = fleetPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The dispatcher's number, once the server has given one.
                    listOfNotNull(contact?.phone).forEach { phone ->
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clickable { DispatcherContact.call(context, phone) }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The icon has no content description; the number text beside it
                            // carries the meaning.
                            Icon(Icons.Filled.Phone, null, tint = fleetAccent)
                            Column(
                                modifier = Modifier.padding(start = 12.dp).weight(1f),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                Text(phone, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                    // Shown whether or not a dispatcher number is present.
                    Text(
                        profileString(context, R.string.contact_support_about),
                        color = Color(fleetOnSurfaceVariant),
                        fontSize = 12.sp,
                    )
                }
            }
            // Account deletion is drawn by its own composable, which receives only the context.
            AccountDeletionCard(context)
            // The button only sets the shared StaffSession flag to true. Nothing on this screen
            // navigates, and nothing here sets the flag back.
            TextButton(
                onClick = { StaffSession.loginRequested.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                with(ProfileStaffEntryContent(context)) { render() }
            }
            // Extra space at the end of the scrolling column, below the staff entry.
            Spacer(Modifier.height(8.dp))
        }
    }
}

/** One account datum: its label above, the value below in [color]. */
@Composable
private fun ProfileRow(label: String, value: String, color: Color) {
    // The label uses the muted colour at 12sp; only the value colour is chosen by the caller.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = Color(fleetOnSurfaceVariant), fontSize = 12.sp)
        Text(value, color = color, fontSize = 16.sp)
    }
}

/**
 * Stateless phone row: the caller owns value and editing and receives changes through onChange and
 * onEdit.
 */
@Composable
internal fun PhoneRow(
    flag: String,
    label: String,
    prefix: String,
    placeholder: String,
    value: String,
    editing: Boolean,
    editLabel: String,
    onEdit: () -> Unit,
    onChange: (String) -> Unit,
) {
    if (editing) {
        // The requester lives inside the editing branch, so leaving and re-entering edit mode
        // creates a fresh one. The Unit-keyed effect then runs again, asking for focus on every
        // switch into editing.
        val focusRequester = remember { FocusRequester() }
        // runCatching keeps a failed focus request from propagating out of the effect.
        LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
        PhoneField(
            title = "$flag $label",
            prefix = prefix,
            hint = placeholder,
            value = value,
            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
            onChange = onChange,
        )
    } else {
        // Both the whole row and the trailing edit button call onEdit, so either tap starts
        // editing.
        Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onEdit), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("$flag $label", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                // A blank value shows a dash and hides the prefix. Otherwise the prefix and value
                // are joined by a space, for example prefix "P" and value "123" give "P 123".
                Text(
                    if (value.isBlank()) "—" else "$prefix $value",
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // editLabel is used only as the edit icon's content description.
            IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, editLabel, tint = MaterialTheme.colorScheme.primary) }
        }
    }
}
