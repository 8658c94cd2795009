/*
 * Packs the registration screen's state holders, coroutine scope, repository and context into a
 * two-argument function object, so that a scanner can report a captured file with its CnIdVoting
 * result, and both are handed on to onCnIdScanned.
 */
package com.dalvotra.app.ui.registration

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvotra.app.data.cnid.CnIdVoting
import com.dalvotra.app.domain.Repository
import java.io.File
import kotlinx.coroutines.CoroutineScope

class CnIdScannedCallback(
    val scanState: MutableState<*>,
    val scope: CoroutineScope,
    val busyState: MutableState<*>,
    val repository: Repository,
    val formState: MutableState<*>,
    val context: Context,
    val errorState: MutableState<*>,
    val retakingState: MutableState<*>,
    val stepState: MutableState<*>
) : (File, CnIdVoting) -> Unit {
    /**
     * Each call passes all nine stored fields by position, then the file and the voting result.
     * Several parameters share the type MutableState<*>, so swapping two of them would still
     * compile.
     */
    override fun invoke(file: File, voting: CnIdVoting) {
        onCnIdScanned(
            this.scanState,
            this.scope,
            this.busyState,
            this.repository,
            this.formState,
            this.context,
            this.errorState,
            this.retakingState,
            this.stepState,
            file,
            voting
        )
    }
}
