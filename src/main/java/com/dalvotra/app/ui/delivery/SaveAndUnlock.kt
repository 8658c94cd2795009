/*
 * Waits for the save to complete, then clears this saving flag, ignoring whether the save
 * succeeded.
 */
package com.dalvotra.app.ui.delivery

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Deferred

suspend fun MutableState<Boolean>.awaitSaveAndUnlock(saved: Deferred<Boolean>) {
    saved.await()
    this@awaitSaveAndUnlock.value = false
}
