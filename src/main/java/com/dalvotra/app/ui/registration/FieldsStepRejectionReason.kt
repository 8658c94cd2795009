/*
 * Provides card content that shows a rejected registration's reason, formatted through an injected
 * string formatter. The form entity is fixed at construction, and its reason is read each time the
 * lambda runs.
 */
package com.dalvotra.app.ui.registration

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.data.db.DriverRegistrationEntity

/**
 * Card content in [FieldsStep] showing why the registration was rejected.
 */
internal class FieldsStepRejectionReason(
    private val formatString: (Int, Array<out Any>) -> String,
    private val form: DriverRegistrationEntity,
) {
    /**
     * The reason is the only format argument to reg_reject_reason_label. The text gets 12dp
     * padding on every side at 14sp.
     */
    val content: @Composable ColumnScope.() -> Unit = {
        Text(
            formatString(R.string.reg_reject_reason_label, arrayOf(form.rejectionReason)),
            modifier = Modifier.padding(12.dp),
            fontSize = 14.sp
        )
    }
}
