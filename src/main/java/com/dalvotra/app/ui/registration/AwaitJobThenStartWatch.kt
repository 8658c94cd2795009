package com.dalvotra.app.ui.registration

import android.content.Context
import com.dalvotra.app.service.DispatcherWatch
import kotlinx.coroutines.Job

/**
 * Starts the dispatcher watch only after [saved] has completed.
 */
internal suspend fun awaitJobThenStartWatch(saved: Job, ctx: Context) {
    // join also returns when the job failed or was cancelled.
    saved.join()
    DispatcherWatch.startIfNeeded(ctx)
}
