package com.dalvotra.app.ui.registration

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalvotra.app.R

/** Next button label on the phones step. */
@Composable
internal fun PhonesStepNextButtonText(
    getString: (Int, Array<Any?>) -> String,
): @Composable RowScope.() -> Unit = {
    Text(stepText(getString, R.string.reg_next))
}
