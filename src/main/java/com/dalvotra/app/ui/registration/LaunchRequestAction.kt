/*
 * Adapts a no-argument click handler to onLaunchRequest. It stores the context, scope, result
 * launcher, busy and form states, repository and error state, and takes no scan, retake or step
 * state.
 */
package com.dalvotra.app.ui.registration

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.dalvotra.app.domain.Repository
import kotlinx.coroutines.CoroutineScope

class LaunchRequestAction(
    val context: Context,
    val scope: CoroutineScope,
    val launcher: ManagedActivityResultLauncher<*, *>,
    val busyState: MutableState<*>,
    val formState: MutableState<*>,
    val repository: Repository,
    val errorState: MutableState<*>
) : () -> Unit {
    /**
     * Each click passes the seven stored values in this fixed order. Busy, form and error share
     * the type MutableState<*>, so mixing them up would not be caught at compile time.
     */
    override fun invoke() {
        onLaunchRequest(
            this.context,
            this.scope,
            this.launcher,
            this.busyState,
            this.formState,
            this.repository,
            this.errorState
        )
    }
}
