/*
 * Wraps the shared registration state, scope, repository and context in a two-argument function
 * object. A scanner can then report a captured file with its MrzParser.Result, and both are passed
 * to onMrzScanned.
 */
package com.dalvotra.app.ui.registration

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvotra.app.data.mrz.MrzParser
import com.dalvotra.app.domain.Repository
import java.io.File
import kotlinx.coroutines.CoroutineScope

class MrzScannedCallback(
    val scanState: MutableState<*>,
    val scope: CoroutineScope,
    val busyState: MutableState<*>,
    val repository: Repository,
    val formState: MutableState<*>,
    val context: Context,
    val errorState: MutableState<*>,
    val retakingState: MutableState<*>,
    val stepState: MutableState<*>
) : (File, MrzParser.Result) -> Unit {
    /**
     * The nine stored fields go in by position, followed by the file and the parse result. This
     * order matches the CnId and document callbacks, and the shared MutableState<*> type means a
     * swap between states would still compile.
     */
    override fun invoke(file: File, result: MrzParser.Result) {
        onMrzScanned(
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
            result
        )
    }
}
