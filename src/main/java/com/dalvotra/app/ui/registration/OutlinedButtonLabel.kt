package com.dalvotra.app.ui.registration

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * label must be a string resource ID, resolved through registrationString.
 */
@Composable
internal fun RowScope.OutlinedButtonLabel(@StringRes label: Int, ctx: Context) {
    Text(registrationString(ctx, label))
}
