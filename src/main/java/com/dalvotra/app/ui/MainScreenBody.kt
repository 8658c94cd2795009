/*
 * Lays out the app's main scrolling screen as a Compose body object that holds every piece of
 * screen state it reads or writes, handed in by the caller as State or MutableState holders.
 * Invoking it with the scaffold's inner padding builds one column whose cards are chosen top to
 * bottom from those states: permission and battery prompts, access problems, the rebind dialog,
 * either the delivery entry or the trip panel, and a diagnostics section. Child composables and
 * lambdas receive the same holders, so changes they make, such as closing a dialog or setting a
 * photo request, recompose this body.
 */
package com.dalvotra.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.dalvotra.app.R
import com.dalvotra.app.domain.AccessPolicy
import com.dalvotra.app.domain.AccessState
import com.dalvotra.app.domain.DispatcherContact
import com.dalvotra.app.domain.Repository
import com.dalvotra.app.ui.delivery.DeliveryEntryCard
import com.dalvotra.app.ui.trip.PhotoRequest
import com.dalvotra.app.ui.trip.TripPanel
import com.dalvotra.app.ui.trip.VideoRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MainScreenBody(
    private val context: Context,
    private val repository: Repository,
    private val rebindDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val deliveryDriver: Boolean,
    private val showDelivery: MutableState<Boolean>,
    private val showDiagnostics: MutableState<Boolean>,
    private val foregroundGranted: MutableState<Boolean>,
    private val backgroundGranted: MutableState<Boolean>,
    private val showLocationDisclosure: MutableState<Boolean>,
    private val backgroundLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val batteryOk: MutableState<Boolean>,
    private val access: State<AccessState>,
    private val dispatcherContact: State<DispatcherContact.Contact?>,
    private val photoRequest: MutableState<PhotoRequest?>,
    private val videoRequest: MutableState<VideoRequest?>,
    private val diagnostics: MutableState<Repository.Diagnostics?>,
    private val statusMessage: MutableState<String>,
    private val updateDialogOpen: MutableState<Boolean>,
) {

    /**
     * Declared as an operator so the holder is called like a composable function that takes the
     * scaffold padding.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Inner padding is applied before the background and scroll so content clears the scaffold
        // bars, while the trailing 16 dp padding sits inside the scrollable area and moves with
        // the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Shown while either location permission is missing; once both holders turn true the
            // card disappears on the next recomposition.
            if (!foregroundGranted.value || !backgroundGranted.value) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                ) {
                    PermissionCard(
                        showLocationDisclosure = showLocationDisclosure,
                        backgroundLauncher = backgroundLauncher,
                        context = context,
                        foregroundGranted = foregroundGranted,
                    )
                }
            }
            // The battery prompt appears only when both permissions are granted and batteryOk is
            // true, so it never shows together with the permission card.
            if (foregroundGranted.value && backgroundGranted.value && batteryOk.value) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xFFE3F5E6),
                ) {
                    BatteryPrompt(context)
                }
            }
            // Rendered on every composition, whatever the permission and access state.
            BackgroundWorkCard(context)
            // Only TokenLost and Dismissed get a card; any other access state adds nothing here.
            // The smart-cast value lets DismissedNotice receive the Dismissed instance itself.
            when (val accessState = access.value) {
                is AccessState.TokenLost -> Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                ) {
                    TokenLostCard(
                        context = context,
                        rebindDialog = rebindDialog,
                        dispatcherContact = dispatcherContact,
                    )
                }
                is AccessState.Dismissed -> Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
                ) {
                    DismissedNotice(accessState, context, dispatcherContact)
                }
                else -> Unit
            }
            if (rebindDialog.value) {
                // Keyed on context so the dialog gets the same lookup lambda across recompositions
                // and a new one only when the context changes.
                val lookupString: (Int) -> String = remember(context) {
                    { resId -> context.s(resId) }
                }
                val onDismiss: () -> Unit = remember(rebindDialog) {
                    { rebindDialog.value = false }
                }
                // Closes the dialog and resyncs once the dialog reports a confirmed code.
                val onConfirm: (String) -> Unit = remember(rebindDialog, scope, context) {
                    { _ ->
                        rebindDialog.value = false
                        // The confirmed code is ignored here; the dialog is closed first, then one
                        // coroutine on the caller's scope calls invalidate and then kick on
                        // RebindResync, in that order, outside composition.
                        scope.launch {
                            RebindResync.invalidate(context)
                            RebindResync.kick(context)
                        }
                    }
                }
                RebindDialog(
                    repository,
                    lookupString,
                    onDismiss,
                    onConfirm,
                )
            }
            // Delivery entry replaces the trip panel for delivery drivers.
            if (AccessPolicy.tripPanelVisible(access.value) && deliveryDriver) {
                // Remembered per holder so DeliveryEntryCard sees a stable callback; clicking only
                // sets showDelivery, and the caller that owns that holder decides what opens.
                val openDelivery: () -> Unit = remember(showDelivery) {
                    { showDelivery.value = true }
                }
                DeliveryEntryCard(context, true, openDelivery)
            }
            // The deliveryDriver flag makes this branch and the delivery branch exclusive, so at
            // most one appears, and neither does when the access policy hides the trip panel.
            if (AccessPolicy.tripPanelVisible(access.value) && !deliveryDriver) {
                // The request lambdas only store the request in the shared holders; whoever owns
                // photoRequest and videoRequest acts on them. remember without keys keeps one
                // lambda for the life of this composition slot.
                TripPanel(
                    context = context,
                    hasLocation = foregroundGranted.value,
                    requestPhoto = remember {
                        { req: PhotoRequest -> photoRequest.value = req }
                    },
                    requestVideo = remember {
                        { req: VideoRequest -> videoRequest.value = req }
                    },
                )
            }
            // Diagnostics toggle
            // Reads the current value at click time, so one stable lambda toggles correctly in
            // both directions.
            val toggleDiagnostics: () -> Unit = remember(showDiagnostics) {
                { showDiagnostics.value = !showDiagnostics.value }
            }
            TextButton(
                onClick = toggleDiagnostics,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                // The label follows the toggle so the button names what the next click will do:
                // hide while shown, show while hidden.
                Text(
                    if (showDiagnostics.value) {
                        context.s(R.string.diag_hide)
                    } else {
                        context.s(R.string.diag_show)
                    }
                )
            }
            // Nothing is drawn when diagnostics is toggled on but no Diagnostics value is held
            // yet, that is, while diagnostics is null.
            if (showDiagnostics.value) {
                val diag = diagnostics.value
                if (diag != null) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                    ) {
                        // DiagnosticsCard gets the same holders, so anything it writes to
                        // statusMessage, diagnostics or updateDialogOpen recomposes this body.
                        DiagnosticsCard(
                            diag = diag,
                            context = context,
                            scope = scope,
                            backgroundGranted = backgroundGranted,
                            repository = repository,
                            statusMessage = statusMessage,
                            diagnostics = diagnostics,
                            updateDialogOpen = updateDialogOpen,
                        )
                    }
                }
            }
            // Status message
            if (showDiagnostics.value && statusMessage.value.isNotEmpty()) {
                // The status card needs both the diagnostics toggle on and a non-empty message, so
                // an empty message hides it even with diagnostics open.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer),
                ) {
                    StatusCard(statusMessage = statusMessage)
                }
            }
        }
    }

}
