package com.dalvotra.app.ui.registration

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.domain.DispatcherContact
import com.dalvotra.app.domain.RegistrationPolling
import com.dalvotra.app.domain.Repository
import com.dalvotra.app.service.EventNotifications
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The registration is with the dispatcher. While it is pending and on the server the status is
 * polled; a rejection shows its reason and leads back to editing ([onAction] "edit").
 */
@Composable
internal fun PendingStep(repository: Repository, onAction: (summaryAction: String) -> () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val row by remember { repository.observeRegistration() }.collectAsState(initial = null)
    val contact by remember { DispatcherContact.observe(context) }.collectAsState()
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // The decision comes as a notice, which Android 13 and later drop without the permission.
    LaunchedEffect(Unit) {
        if (EventNotifications.shouldAskPermission(context, EventNotifications.PLACE_REGISTRATION)) {
            EventNotifications.markAsked(context, EventNotifications.PLACE_REGISTRATION)
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    val form = row ?: return
    LaunchedEffect(form.status, form.serverId) {
        // Before the server has the registration this phone has no token to ask with.
        while (RegistrationPolling.needed(form.status) && form.serverId != null) {
            repository.refreshRegistrationStatus("screen")
            delay(POLL_MS)
        }
    }
    val rejected = form.status == "rejected"
    val s: (Int) -> String = { registrationString(context, it) }
    StepScaffold(
        content = {
            Text(s(if (rejected) R.string.reg_rejected_title else R.string.reg_pending_title), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            SummaryStep(
                s(R.string.reg_doc_kind), s(R.string.reg_surname), s(R.string.reg_given_names),
                s(R.string.reg_doc_number), s(R.string.reg_doc_country), s(R.string.reg_birth_date),
                s(R.string.reg_doc_expires), s(R.string.reg_phones), s(R.string.reg_summary_sent),
                s(if (rejected) R.string.reg_edit_resubmit else R.string.reg_check_status),
                form = form,
                note = when {
                    !rejected -> s(R.string.reg_pending_note)
                    form.rejectionReason.isBlank() -> s(R.string.reg_rejected_no_reason)
                    else -> context.getString(R.string.reg_reject_reason_label, form.rejectionReason)
                },
                onConfirm = onAction(if (rejected) "edit" else "status"),
            )
            contact?.let {
                DispatcherButtons(
                    callLabel = s(R.string.reg_call_dispatcher),
                    telegramLabel = s(R.string.reg_telegram_dispatcher),
                    contact = it,
                    context = context,
                )
            }
        },
        entity = form,
        onBack = null,
        onNext = null,
        onRetry = { scope.launch { clearSubmitErrorAndSubmit(repository, context) } },
        onSelect = {},
    )
}

private const val POLL_MS = 30_000L
