/*
 * Turns a picked file into a call to onFileSelected by storing the same screen state, scope,
 * repository and context that the other registration callbacks use. The caller supplies only the
 * file.
 */
package com.dalvotra.app.ui.registration

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvotra.app.domain.Repository
import java.io.File
import kotlinx.coroutines.CoroutineScope

class FileSelectedCallback(
    val scope: CoroutineScope,
    val context: Context,
    val busyState: MutableState<*>,
    val formState: MutableState<*>,
    val repository: Repository,
    val errorState: MutableState<*>,
    val retakingState: MutableState<*>,
    val stepState: MutableState<*>,
    val scanState: MutableState<*>
) : (File) -> Unit {
    /**
     * Here the arguments start with scope and context and end with scanState, an order unlike the
     * scan callbacks. Since several MutableState<*> parameters share a type, a reordering would
     * still compile.
     */
    override fun invoke(file: File) {
        onFileSelected(
            this.scope,
            this.context,
            this.busyState,
            this.formState,
            this.repository,
            this.errorState,
            this.retakingState,
            this.stepState,
            this.scanState,
            file
        )
    }
}
