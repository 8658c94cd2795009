/*
 * Chooses between the staff login form and the signed-in staff home, driven by the stored staff
 * session, and runs the side effects of signing in. StaffApp collects StaffSession.observe as
 * compose state: a null value shows StaffLoginScreen, and a non-null one shows StaffHomeScreen
 * nested inside TruckMapHost and TrackerScannerHost, which hand it the truck actions and the scan
 * request. The login screen keeps its field text, error and busy flag in local state holders. It
 * passes those holders to staffLoginSubmit on its own coroutine, and that call is what reports
 * back into them.
 */
package com.dalvotra.app.ui.staff

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffSession
import com.dalvotra.app.service.StaffPush
import com.dalvotra.app.ui.fleetButtonShape
import kotlinx.coroutines.launch

/**
 * Staff mode: the login screen while signed out, the staff home while signed in. The navigation
 * layer shows it while [StaffSession.loginRequested] is set or a staff session exists.
 */
@Composable
fun StaffApp(context: Context) {
    // Any change to the stored session recomposes this, so a login or logout made anywhere
    // switches the branch below.
    val session by StaffSession.observe(context).collectAsState()
    val signedIn = session
    // The effect is keyed on the token, so it runs again for each new session. When the token goes
    // to null it also restarts, but then it does nothing.
    LaunchedEffect(signedIn?.token) {
        // Signed in: the login request is answered, and the push token is sent for this session.
        if (signedIn != null) {
            // The request flag is cleared once a session exists, so that after a later logout
            // neither condition of the KDoc holds and staff mode is left instead of returning to
            // the login form.
            StaffSession.loginRequested.value = false
            StaffPush.syncIfNeeded(context)
        }
    }
    // With no session, back on the login screen only clears the request flag, and that is the way
    // out of staff mode.
    if (signedIn == null) StaffLoginScreen(context, onBack = { StaffSession.loginRequested.value = false })
    else TruckMapHost { actions ->
        TrackerScannerHost { requestScan -> StaffHomeScreen(context, signedIn, actions, requestScan) }
    }
}

/** Login and password for this tablet; [staffLoginSubmit] saves the session on success. */
@Composable
internal fun StaffLoginScreen(context: Context, onBack: () -> Unit) {
    // It is always enabled, so the system back gesture goes to onBack instead of the default
    // handling while this form is shown.
    BackHandler(enabled = true, onBack = onBack)
    val scope = rememberCoroutineScope()
    // Only the login goes through rememberSaveable and survives activity recreation. The password,
    // error and busy holders use plain remember, so the password is never written to saved state
    // and is empty again after recreation.
    val login = rememberSaveable { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        TextButton(onClick = onBack) { Text(stringResource(R.string.staff_back)) }
        Text(
            text = stringResource(R.string.staff_entry),
            fontSize = 21.sp,
            fontWeight = FontWeight.Bold,
        )
        OutlinedTextField(
            value = login.value,
            onValueChange = { login.value = it },
            label = { Text(stringResource(R.string.staff_login_field)) },
            singleLine = true,
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text(stringResource(R.string.staff_password_field)) },
            singleLine = true,
            enabled = !busy.value,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // An empty string means no error, and each submit clears it first.
        if (error.value.isNotEmpty()) {
            Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 15.sp)
        }
        // The error is cleared and busy is set before the launch, so the fields and the button
        // disable in the same frame and a second tap cannot start a second submit. The enable rule
        // differs per field: a login of only spaces keeps the button off, while a password of one
        // space is accepted.
        Button(
            onClick = {
                error.value = ""
                busy.value = true
                scope.launch { staffLoginSubmit(context, login, password, error, busy) }
            },
            enabled = !busy.value && login.value.isNotBlank() && password.value.isNotEmpty(),
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            shape = fleetButtonShape,
        ) { Text(stringResource(R.string.staff_login_go), fontSize = 17.sp) }
        // The bar shows for as long as busy stays true, and nothing in this composable sets busy
        // back to false.
        if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }
}
