/*
 * Supplies the top bar's three action buttons: help, chat and profile. Each click passes a shared
 * MutableState flag to a set helper for the screen to react to. The chat button checks
 * DriverChatGate at click time, using the current gate state and the deliveryDriver flag, to pick
 * between the chat and contact flags. Its icon is drawn from the same chatState.
 */
package com.dalvotra.app.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.dalvotra.app.R
import com.dalvotra.app.domain.DriverChatGate

/**
 * deliveryDriver is a fixed value, while chatState is read fresh on each click, so only the gate
 * state can change the chat button's outcome.
 */
internal class TopAppBarActions(
    private val showHelp: MutableState<Boolean>,
    private val chatState: State<DriverChatGate.State>,
    private val deliveryDriver: Boolean,
    private val showChat: MutableState<Boolean>,
    private val showContact: MutableState<Boolean>,
    private val showProfile: MutableState<Boolean>,
    private val context: Context,
) {
    @Composable
    operator fun RowScope.invoke() {
        IconButton(onClick = { setShowHelp(showHelp, true) }, content = HelpIconContent(context))
        IconButton(
            onClick = {
                // Opens the chat when the gate allows it, otherwise falls back to the contact dialog.
                val allowed = DriverChatGate.opensChat(chatGateState(chatState), deliveryDriver)
                if (allowed) setShowChat(showChat, true) else setShowContact(showContact, true)
            },
            content = ChatIconContent(chatState, context),
        )
        // Unlike the help and chat buttons, this icon is built inline, with its content
        // description taken from the same string lookup.
        IconButton(onClick = { setShowProfile(showProfile, true) }) {
            Icon(
                Icons.Filled.Person,
                contentDescription = mainScreenString(context, R.string.profile_open),
                tint = Color.White,
            )
        }
    }
}
