/*
 * Top-bar pieces and their dialogs. The setters write the flags MainScreen keeps, and the help and
 * chat icons are built as composable lambdas for the bar's action slots. Each dialog closes only
 * through onDismiss, which the caller uses to reset its flag. The chat icon reads the chat gate
 * state when it draws, so its badge follows each new DriverChat state.
 */
package com.dalvotra.app.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.dalvotra.app.R
import com.dalvotra.app.domain.DispatcherContact
import com.dalvotra.app.domain.DriverChatGate
import com.dalvotra.app.ui.registration.DispatcherButtons

/**
 * Each setter writes one flag, and every composable that reads it recomposes, so writing true
 * opens the matching dialog or screen.
 */
internal fun setShowHelp(flag: MutableState<Boolean>, show: Boolean) { flag.value = show }

internal fun setShowChat(flag: MutableState<Boolean>, show: Boolean) { flag.value = show }

internal fun setShowContact(flag: MutableState<Boolean>, show: Boolean) { flag.value = show }

internal fun setShowProfile(flag: MutableState<Boolean>, show: Boolean) { flag.value = show }

/**
 * Gives the value at the moment of the call; called during composition, the read also subscribes
 * that composition to changes.
 */
internal fun chatGateState(chatState: State<DriverChatGate.State>): DriverChatGate.State = chatState.value

/** The cached contact; before anything is cached it has neither phone nor Telegram. */
internal fun mainScreenContact(dispatcherContact: State<DispatcherContact.Contact?>): DispatcherContact.Contact =
    dispatcherContact.value ?: DispatcherContact.Contact(null, null)

/**
 * Returns a lambda rather than composing at once, so it can be built outside composition; the
 * description string is looked up only when the lambda draws.
 */
internal fun HelpIconContent(context: Context): @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Help, contentDescription = context.s(R.string.help_title), tint = Color.White)
}

/** The chat icon with the unread count, when there is one. */
@OptIn(ExperimentalMaterial3Api::class)
internal fun ChatIconContent(chatState: State<DriverChatGate.State>, context: Context): @Composable () -> Unit = {
    BadgedBox(badge = { DriverChatGate.badge(chatState.value)?.let { Badge { Text(it) } } }) {
        // badge gives null when there is nothing to count, and then the badge slot draws nothing
        // over the icon.
        Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = context.s(R.string.chat_open), tint = Color.White)
    }
}

@Composable
internal fun HelpDialog(context: Context, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(context.s(R.string.help_title)) },
        text = { Text(context.s(R.string.help_text)) },
        confirmButton = { TextButton(onClick = onDismiss) { Text(context.s(R.string.close)) } },
    )
}

/** The dispatcher's phone and Telegram, where the chat doesn't open. */
@Composable
internal fun ContactDialog(context: Context, contact: DispatcherContact.Contact, onDismiss: () -> Unit) {
    // The contact may carry neither phone nor Telegram, as mainScreenContact gives before anything
    // is cached; DispatcherButtons get it as it is.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(context.s(R.string.contact_dispatcher_title)) },
        text = {
            DispatcherButtons(
                callLabel = context.s(R.string.reg_call_dispatcher),
                telegramLabel = context.s(R.string.reg_telegram_dispatcher),
                contact = contact,
                context = context,
            )
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(context.s(R.string.close)) } },
    )
}
