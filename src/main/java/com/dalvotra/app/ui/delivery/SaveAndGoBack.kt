/*
 * Suspends until the save finishes, clears the saving flag, and calls onBack only when the save
 * reported success.
 */
package com.dalvotra.app.ui.delivery

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Deferred

suspend fun awaitSaveAndGoBack(saved: Deferred<Boolean>, onBack: () -> Unit, saving: MutableState<Boolean>) {
    val ok = saved.await()
    saving.value = false
    if (ok) onBack()
}
