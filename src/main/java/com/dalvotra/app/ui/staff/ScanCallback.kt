/*
 * Adapts onScanned to a plain (String) -> Unit, so whatever receives a scan result only has to
 * pass the code. The scope, message states, candidate list, context, home data and selection
 * states are fixed when this object is built and are reused on every call.
 */
package com.dalvotra.app.ui.staff

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvotra.app.data.api.StaffCandidateDto
import com.dalvotra.app.data.api.StaffHomeDto
import com.dalvotra.app.data.api.StaffTrackerDto
import kotlinx.coroutines.CoroutineScope

/** Forwards a scanned code from the camera launcher to [onScanned]. */
internal class ScanCallback(
    private val scope: CoroutineScope,
    private val notice: MutableState<String?>,
    private val error: MutableState<String?>,
    private val candidates: MutableState<List<StaffCandidateDto>>,
    private val context: Context,
    private val home: StaffHomeDto,
    private val selected: MutableState<StaffTrackerDto?>,
    private val bind: MutableState<BindTarget>,
) : (String) -> Unit {
    override fun invoke(code: String) {
        // The scanned code goes last, and the MutableStates passed here are the same instances
        // held by whoever built this callback.
        onScanned(scope, notice, error, candidates, context, home, selected, bind, code)
    }
}
