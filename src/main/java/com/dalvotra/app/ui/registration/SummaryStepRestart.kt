package com.dalvotra.app.ui.registration

import androidx.compose.runtime.Composer
import com.dalvotra.app.data.db.DriverRegistrationEntity

/**
 * Captures the arguments of one summaryStepRestart call so the call can be repeated later with a
 * new composer and flags.
 */
class SummaryStepRestart(
    val label1: String,
    val label2: String,
    val label3: String,
    val label4: String,
    val label5: String,
    val label6: String,
    val label7: String,
    val label8: String,
    val label9: String,
    val label10: String,
    val form: DriverRegistrationEntity,
    val note: String,
    val onConfirm: () -> Unit,
    val changed: Int,
    val defaults: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, flags: Int) {
        // label1 to label10 are all Strings, so a swapped pair would still compile and show the
        // wrong label; keep this order identical to summaryStepRestart's parameters.
        summaryStepRestart(
            this.label1,
            this.label2,
            this.label3,
            this.label4,
            this.label5,
            this.label6,
            this.label7,
            this.label8,
            this.label9,
            this.label10,
            this.form,
            this.note,
            this.onConfirm,
            this.changed,
            this.defaults,
            composer,
            flags
        )
    }
}
