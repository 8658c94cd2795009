package com.dalvotra.app.ui.registration

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalvotra.app.R

/**
 * Back button label, resolved through registrationString with the given context.
 */
@Composable
internal fun RowScope.BackButtonLabel(ctx: Context) {
    Text(registrationString(ctx, R.string.reg_back))
}
