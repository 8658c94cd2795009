/*
 * Drives the driver's main screen. It waits for the registration flow's first value, hands
 * unfinished registrations to RegistrationFlow, and otherwise keeps every flag and permission
 * state that the body, top bar and dialogs share. Permission and battery states are read at first
 * composition, after each permission result and on every resume. Chat, profile and delivery
 * replace the scaffold by returning early; the dialogs and capture screens are composed after the
 * scaffold. The private helpers at the top turn system checks into the Booleans these states hold.
 */
package com.dalvotra.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dalvotra.app.R
import com.dalvotra.app.data.api.DeviceTokenStore
import com.dalvotra.app.domain.AccessGate
import com.dalvotra.app.domain.AppUpdate
import com.dalvotra.app.domain.DeviceStatusReporter
import com.dalvotra.app.domain.DispatcherContact
import com.dalvotra.app.domain.Repository
import com.dalvotra.app.domain.UploadProgress
import com.dalvotra.app.domain.WorkLine
import com.dalvotra.app.service.EventNotifications
import com.dalvotra.app.ui.chat.DriverChat
import com.dalvotra.app.ui.trip.CaptureScreens
import com.dalvotra.app.ui.trip.PhotoRequest
import com.dalvotra.app.ui.chat.DriverChatScreen
import com.dalvotra.app.ui.delivery.DeliveryScreen
import com.dalvotra.app.ui.trip.VideoRequest
import kotlinx.coroutines.launch
import com.dalvotra.app.ui.profile.ProfileScreen
import com.dalvotra.app.ui.registration.RegistrationFlow
import kotlinx.coroutines.flow.map

private fun granted(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * A fine or a coarse grant each counts, so an approximate-only grant still passes as foreground
 * location.
 */
private fun foregroundLocationGranted(context: Context): Boolean =
    granted(context, Manifest.permission.ACCESS_FINE_LOCATION) || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)

/**
 * The separate background permission is checked only from Android Q on; below Q false is passed,
 * and backgroundLocation gets the SDK level and the foreground grants to decide.
 */
private fun backgroundLocationGranted(context: Context): Boolean = DeviceStatusReporter.backgroundLocation(
    Build.VERSION.SDK_INT,
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION),
    granted(context, Manifest.permission.ACCESS_FINE_LOCATION),
    granted(context, Manifest.permission.ACCESS_COARSE_LOCATION),
)

/**
 * A null PowerManager makes the comparison with true false, so it counts as not ignored.
 */
private fun batteryOptimizationIgnored(context: Context): Boolean =
    context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) == true

/** The driver's main screen: owns every state [MainScreenBody] draws and the dialogs its buttons open. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MainScreen(context: Context) {
    // remember keeps one Repository while MainScreen stays in composition.
    val repository = remember { Repository(context) }
    // No row yet, a draft, or a registration under review: the driver is still registering.
    val registering = remember { repository.observeRegistration().map { it == null || it.status in setOf("draft", "pending", "rejected") } }
        .collectAsState(initial = null).value ?: return
    // The initial null stands for no registration value yet, and the `?: return` above draws
    // nothing until one arrives; a registering driver sees only RegistrationFlow, and none of the
    // states below are created.
    if (registering) return RegistrationFlow(repository)
    val scope = rememberCoroutineScope()
    // rememberSaveable flags and the status text survive rotation and process recreation; the
    // permission states further down use plain remember and are re-read on resume.
    val rebindDialog = rememberSaveable { mutableStateOf(false) }
    // Follows WorkLine's stored value, so the delivery entry follows a change of work line without
    // reopening the screen.
    val deliveryDriver = WorkLine.showsDelivery(WorkLine.observe(context).collectAsState().value)
    val showDelivery = rememberSaveable { mutableStateOf(false) }
    val showDiagnostics = rememberSaveable { mutableStateOf(false) }
    val showHelp = rememberSaveable { mutableStateOf(false) }
    val showChat = rememberSaveable { mutableStateOf(false) }
    val showContact = rememberSaveable { mutableStateOf(false) }
    val showProfile = rememberSaveable { mutableStateOf(false) }
    val showLocationDisclosure = rememberSaveable { mutableStateOf(false) }
    val updateDialogOpen = rememberSaveable { mutableStateOf(false) }
    val statusMessage = rememberSaveable { mutableStateOf("") }
    // Seeded by a direct check, so the first frame already shows the real grants.
    val foregroundGranted = remember { mutableStateOf(foregroundLocationGranted(context)) }
    val backgroundGranted = remember { mutableStateOf(backgroundLocationGranted(context)) }
    val batteryOk = remember { mutableStateOf(batteryOptimizationIgnored(context)) }
    val photoRequest = remember { mutableStateOf<PhotoRequest?>(null) }
    val videoRequest = remember { mutableStateOf<VideoRequest?>(null) }
    val diagnostics = remember { mutableStateOf<Repository.Diagnostics?>(null) }
    val access = AccessGate.current(context).collectAsState()
    val dispatcherContact = DispatcherContact.observe(context).collectAsState()
    val chatState = DriverChat.state.collectAsState()
    val updateState = AppUpdate.state.collectAsState()
    val upload = UploadProgress.state.collectAsState()
    val online = rememberOnline(context)

    // The background state is re-read as well, because backgroundLocationGranted also depends on
    // the fine and coarse grants.
    val foregroundLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        foregroundGranted.value = foregroundLocationGranted(context)
        backgroundGranted.value = backgroundLocationGranted(context)
    }
    val backgroundLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        backgroundGranted.value = backgroundLocationGranted(context)
    }
    // The result is ignored; the screen keeps no notification state.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}

    // Grants and battery settings change outside the app, so they are read again on every return.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is added when the effect starts, and the returned DisposableEffectResult is
    // what Compose calls when the effect leaves composition or the lifecycle owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                foregroundGranted.value = foregroundLocationGranted(context)
                backgroundGranted.value = backgroundLocationGranted(context)
                batteryOk.value = batteryOptimizationIgnored(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Keyed on Unit, so it runs once per entry into composition. The place is marked asked before
    // the prompt launches, so the mark stands whatever the driver answers.
    LaunchedEffect(Unit) {
        if (EventNotifications.shouldAskPermission(context, EventNotifications.PLACE_MAIN)) {
            EventNotifications.markAsked(context, EventNotifications.PLACE_MAIN)
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // The registration status is refreshed only when a device token is stored.
        if (DeviceTokenStore.get(context) != null) repository.refreshRegistrationStatus("screen")
    }
    // Keyed on the flag: each opening of diagnostics reloads the counts, while closing leaves the
    // last values in place.
    LaunchedEffect(showDiagnostics.value) {
        if (showDiagnostics.value) diagnostics.value = repository.getDiagnostics()
    }

    // Closing the chat also refreshes DriverChat in the screen's scope, so the state behind the
    // top bar's badge is read again after the chat.
    if (showChat.value) return DriverChatScreen(context) { showChat.value = false; scope.launch { DriverChat.refresh(context) } }
    if (showProfile.value) return ProfileScreen(context) { showProfile.value = false }
    // Delivery also needs CaptureScreens, since it sets photo requests; returning after both keeps
    // the scaffold hidden.
    if (showDelivery.value) {
        DeliveryScreen(context, { photoRequest.value = it }) { showDelivery.value = false }
        return CaptureScreens(photoRequest, videoRequest)
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(context.s(R.string.app_name)) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = Color.White,
                ),
                actions = {
                    with(TopAppBarActions(showHelp, chatState, deliveryDriver, showChat, showContact, showProfile, context)) { invoke() }
                },
            )
        },
        bottomBar = {
            upload.value?.let {
                // Shown only while upload progress is non-null; offline, the bar is marked paused
                // and gets the waiting note, and the title fills in the current and total counts.
                UploadBar(
                    title = mainScreenString(context, R.string.upload_title, it.current, it.total),
                    fraction = it.fraction,
                    paused = !online.value,
                    note = if (online.value) null else context.s(R.string.upload_waiting_network),
                )
            }
        },
    ) { innerPadding ->
        MainScreenBody(
            context, repository, rebindDialog, scope, deliveryDriver, showDelivery, showDiagnostics,
            foregroundGranted, backgroundGranted, showLocationDisclosure, backgroundLauncher, batteryOk,
            access, dispatcherContact, photoRequest, videoRequest, diagnostics, statusMessage, updateDialogOpen,
        )(innerPadding)
    }

    // The foreground location request is launched only from onAccept; dismissing only hides the
    // dialog.
    if (showLocationDisclosure.value) {
        LocationDisclosureDialog(
            context,
            onAccept = {
                showLocationDisclosure.value = false
                foregroundLauncher.launch(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                )
            },
            onDismiss = { showLocationDisclosure.value = false },
        )
    }
    if (showHelp.value) HelpDialog(context) { showHelp.value = false }
    if (showContact.value) ContactDialog(context, mainScreenContact(dispatcherContact)) { showContact.value = false }
    if (updateDialogOpen.value) UpdateDialog(context, updateState.value) { updateDialogOpen.value = false }
    // Composed after the scaffold and dialogs, so photo and video requests set from the body are
    // served on this screen too.
    CaptureScreens(photoRequest, videoRequest)
}
