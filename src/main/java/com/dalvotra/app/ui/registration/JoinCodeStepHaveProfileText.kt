package com.dalvotra.app.ui.registration

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R

/** Have profile line on the join-code step. */
@Composable
internal fun JoinCodeStepHaveProfileText(
    getString: (Int, Array<Any?>) -> String,
): @Composable RowScope.() -> Unit = {
    Text(
        stepText(getString, R.string.reg_have_profile),
        fontSize = 15.sp,
        textAlign = TextAlign.Center,
    )
}
