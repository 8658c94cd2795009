/*
 * Wraps the registration screen's shared state holders, scope, repository and context in a
 * one-argument function object. A document capture can then report only the captured file, and the
 * call is forwarded to onDocumentCaptured.
 */
package com.dalvotra.app.ui.registration

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvotra.app.domain.Repository
import java.io.File
import kotlinx.coroutines.CoroutineScope

class DocumentCapturedCallback(
    val scanState: MutableState<*>,
    val scope: CoroutineScope,
    val busyState: MutableState<*>,
    val repository: Repository,
    val formState: MutableState<*>,
    val context: Context,
    val errorState: MutableState<*>,
    val retakingState: MutableState<*>,
    val stepState: MutableState<*>
) : (File) -> Unit {
    /**
     * The nine fields are passed by position, followed by the file. The MutableState<*> arguments
     * share one type, so their order is not checked by the compiler.
     */
    override fun invoke(file: File) {
        onDocumentCaptured(
            this.scanState,
            this.scope,
            this.busyState,
            this.repository,
            this.formState,
            this.context,
            this.errorState,
            this.retakingState,
            this.stepState,
            file
        )
    }
}
