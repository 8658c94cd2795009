package com.dalvotra.app.ui.registration

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalvotra.app.R

/**
 * Back button label, resolved through regString with the given context.
 */
@Composable
private fun RowScope.BackButtonLabel(ctx: Context) {
    Text(regString(ctx, R.string.reg_back))
}
