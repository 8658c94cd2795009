package com.dalvotra.app.ui.registration

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffSession
import com.dalvotra.app.data.db.DriverRegistrationEntity
import com.dalvotra.app.domain.JoinCodeStore
import com.dalvotra.app.domain.Repository
import com.dalvotra.app.ui.RebindDialog
import kotlinx.coroutines.launch

/**
 * The company's registration code, when the server asks for one (offline counts as asked). "I
 * have a profile" rebinds this phone instead; "Staff entry" opens the staff sign-in.
 */
@Composable
internal fun JoinCodeStep(
    repository: Repository,
    entity: DriverRegistrationEntity,
    onBack: () -> Unit,
    onNext: () -> Unit,
    onSelect: (String) -> Unit,
    onRebound: (status: String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val getString: (Int, Array<Any?>) -> String = { id, args -> context.getString(id, *args) }
    var required by remember { mutableStateOf<Boolean?>(null) }
    var code by remember { mutableStateOf(JoinCodeStore.get(context) ?: "") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var rebind by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { required = repository.joinCodeRequired() }

    StepScaffold(
        content = {
            Text(getString(R.string.reg_join_code_title, emptyArray()), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (required != false) {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it; error = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(getString(R.string.reg_join_code_hint, emptyArray())) },
                    isError = error != null,
                    singleLine = true,
                )
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 14.sp) }
            TextButton(onClick = { rebind = true }, content = JoinCodeStepHaveProfileText(getString))
            TextButton(onClick = { StaffSession.loginRequested.value = true }, content = JoinCodeStepStaffEntryText(getString))
        },
        entity = entity,
        onBack = onBack,
        // No Next while the asked code is empty: an empty code would cost one of the attempts.
        onNext = if (required != false && code.isBlank()) null else (next@{
            if (busy) return@next
            if (required == false) return@next onNext()
            busy = true
            scope.launch {
                when (repository.checkJoinCode(code.trim())) {
                    Repository.JoinCheck.OK -> { JoinCodeStore.save(context, code); onNext() }
                    Repository.JoinCheck.BAD -> error = getString(R.string.reg_join_code_bad, emptyArray())
                    Repository.JoinCheck.TOO_MANY -> error = getString(R.string.reg_join_code_too_many, emptyArray())
                    Repository.JoinCheck.OFFLINE -> error = getString(R.string.reg_net_soft, emptyArray())
                }
                busy = false
            }
        }),
        onRetry = {},
        onSelect = onSelect,
    )
    if (rebind) {
        RebindDialog(
            repository = repository,
            s = { context.getString(it) },
            onDismiss = { rebind = false },
            onBound = { status -> rebind = false; onRebound(status) },
        )
    }
}
