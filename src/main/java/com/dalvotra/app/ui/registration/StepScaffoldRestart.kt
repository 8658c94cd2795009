package com.dalvotra.app.ui.registration

import androidx.compose.runtime.Composer
import com.dalvotra.app.data.db.DriverRegistrationEntity

/**
 * Holds the arguments of one stepScaffoldRestart call so it can be repeated later with a fresh
 * composer and flags.
 */
class StepScaffoldRestart(
    val content: (Composer, Int) -> Unit,
    val entity: DriverRegistrationEntity,
    val onBack: () -> Unit,
    val onNext: () -> Unit,
    val onRetry: () -> Unit,
    val onSelect: (String) -> Unit,
    val onDone: () -> Unit,
    val changed: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, flags: Int) {
        // changed is the stored value, separate from the flags passed in here.
        stepScaffoldRestart(
            this.content,
            this.entity,
            this.onBack,
            this.onNext,
            this.onRetry,
            this.onSelect,
            this.onDone,
            this.changed,
            composer,
            flags
        )
    }
}
