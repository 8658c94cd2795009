package com.dalvotra.app.ui.staff

import kotlinx.coroutines.CoroutineScope

/**
 * Click callback that runs an action with the captured flag, scope, callback and value.
 */
internal class StaffChatDeferredAction(
    private val enabled: Boolean,
    private val scope: CoroutineScope,
    private val onResult: (Boolean) -> Unit,
    private val value: Long,
) : () -> Unit {
    /**
     * Every click reuses the values captured at construction, so a different value needs a new
     * instance.
     */
    override fun invoke() {
        runDeferredAction(enabled, scope, onResult, value)
    }
}
