/*
 * Returns Row-scoped button content that shows the update_now string at 17 sp, obtained by passing
 * the context and resource id to s.
 */
package com.dalvotra.app.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R

internal fun mainScreenButtonText(context: Context): @Composable RowScope.() -> Unit = {
    Text(s(context, R.string.update_now), fontSize = 17.sp)
}
