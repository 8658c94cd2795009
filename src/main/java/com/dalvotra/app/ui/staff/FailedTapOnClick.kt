/*
 * Click callback writing the captured Out item's clientId into shared failedTap state, replacing
 * any earlier value.
 */
package com.dalvotra.app.ui.staff

import androidx.compose.runtime.MutableState
import com.dalvotra.app.ui.staff.ChatStore.Out

internal class FailedTapOnClick(
    private val o: Out,
    private val failedTap: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        failedTap.value = o.clientId
    }
}
