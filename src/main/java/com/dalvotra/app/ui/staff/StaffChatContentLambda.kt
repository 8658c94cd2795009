/*
 * Callable object of shape (Composer, Int) -> Unit that composes the staff chat screen again. It
 * holds every screen argument plus three captured changed-flag words. When invoked, it passes all
 * of them, with the composer and the new changed value, to recomposeStaffChat.
 */
package com.dalvotra.app.ui.staff

import android.content.Context

import androidx.compose.runtime.Composer

/**
 * Recomposes the staff chat screen with the captured arguments and change flags.
 */
internal class StaffChatContentLambda(
    private val context: Context,
    private val store: ChatStore,
    private val roomId: Int,
    private val title: String,
    private val subtitle: String,
    private val enabled: Boolean,
    private val slot: Int,
    private val onBack: (Int) -> Unit,
    private val onRefresh: () -> Unit,
    private val onSend: (List<ChatAttachment>) -> Unit,
    private val onSelect: (Int) -> Unit,
    private val onAction: () -> Unit,
    private val onDelete: (List<Long>, () -> Unit) -> Unit,
    private val changedFlags: Int,
    private val changedFlags2: Int,
    private val changedFlags3: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // The argument order must match recomposeStaffChat's parameters. Several neighbours share
        // a type: title and subtitle, onBack and onSelect, and the three Int flag words. A swap
        // among them would still compile.
        recomposeStaffChat(
            context,
            store,
            roomId,
            title,
            subtitle,
            enabled,
            slot,
            onBack,
            onRefresh,
            onSend,
            onSelect,
            onAction,
            onDelete,
            changedFlags,
            changedFlags2,
            changedFlags3,
            composer,
            changed,
        )
    }
}
