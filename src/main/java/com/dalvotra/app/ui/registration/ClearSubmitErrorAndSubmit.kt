package com.dalvotra.app.ui.registration

import android.content.Context
import com.dalvotra.app.domain.Repository
import com.dalvotra.app.service.RegistrationSyncWorker

/** Clears stored sync error then enqueues server submit. */
internal suspend fun clearSubmitErrorAndSubmit(
    repository: Repository,
    context: Context,
) {
    // Cleared before enqueueing so an error from this submit isn't wiped afterwards.
    repository.clearSubmitError()
    RegistrationSyncWorker.submitNow(context)
}
