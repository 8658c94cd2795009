package com.dalvotra.app.ui.staff

import android.content.Context

import kotlinx.coroutines.CoroutineScope

/**
 * Switch callback that forwards the new checked state together with the captured values.
 */
internal class StaffChatToggleLambda(
    private val onToggle: (Boolean) -> Unit,
    private val context: Context,
    private val scope: CoroutineScope,
    private val enabledState: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedState: androidx.compose.runtime.MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    /**
     * Called with the switch's new checked state, which is passed last, after the five captured
     * values.
     */
    override fun invoke(on: Boolean) {
        handleToggle(onToggle, context, scope, enabledState, selectedState, on)
    }
}
