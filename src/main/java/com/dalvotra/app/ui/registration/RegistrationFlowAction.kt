/*
 * Wraps one call to handleRegistrationFlowAction in a no-argument function object, so it can be
 * passed where a () -> Unit callback is expected.
 */
package com.dalvotra.app.ui.registration

import androidx.compose.runtime.MutableState
import com.dalvotra.app.data.db.DriverRegistrationEntity
import com.dalvotra.app.data.mrz.MrzParser
import com.dalvotra.app.domain.Repository
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState holders are shared references, so any writes made by the handler are visible to
 * whoever created this action.
 */
internal class RegistrationFlowAction(
    val summaryAction: String,
    val form: MutableState<DriverRegistrationEntity>,
    val formGen: MutableState<Long>,
    val scope: CoroutineScope,
    val repositoryState: MutableState<Repository?>,
    val repo: Repository,
    val suspectFields: MutableState<List<MrzParser.Suspect>>,
    val entryError: MutableState<String?>,
    val step: MutableState<Step>,
) : Function0<Unit> {
    /**
     * Every invocation forwards the same captured values unchanged.
     */
    override fun invoke() {
        handleRegistrationFlowAction(
            summaryAction = summaryAction,
            form = form,
            formGen = formGen,
            scope = scope,
            repositoryState = repositoryState,
            repo = repo,
            suspectFields = suspectFields,
            entryError = entryError,
            step = step,
        )
    }
}
