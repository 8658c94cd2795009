package com.dalvotra.app.ui.registration

import androidx.compose.runtime.Composer
import com.dalvotra.app.data.db.DriverRegistrationEntity

/**
 * Holds every argument of one listStepRestart call so the same call can be repeated later with
 * whatever composer and flags are then supplied.
 */
class ListStepRestart(
    val content: (Composer, Int) -> Unit,
    val entity: DriverRegistrationEntity,
    val text: String,
    val items: List<String>,
    val onSelect: (String) -> Unit,
    val onBack: () -> Unit,
    val onNext: () -> Unit,
    val onDone: () -> Unit,
    val changed: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, flags: Int) {
        // changed is the value fixed at construction and is passed separately from the flags
        // received here.
        listStepRestart(
            this.content,
            this.entity,
            this.text,
            this.items,
            this.onSelect,
            this.onBack,
            this.onNext,
            this.onDone,
            this.changed,
            composer,
            flags
        )
    }
}
