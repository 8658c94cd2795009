package com.dalvotra.app.ui.registration

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R

/** Staff-entry button label on the join-code step. */
@Composable
internal fun JoinCodeStepStaffEntryText(
    getString: (Int, Array<Any?>) -> String,
): @Composable RowScope.() -> Unit = {
    Text(stepText(getString, R.string.staff_entry), fontSize = 15.sp)
}
