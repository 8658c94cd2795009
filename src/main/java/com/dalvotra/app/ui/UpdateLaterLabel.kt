/*
 * Supplies the update-later button label as a RowScope extension, showing the update_later string
 * so any row content can place it.
 */
package com.dalvotra.app.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dalvotra.app.R

internal class UpdateLaterLabel(private val context: Context) {
    @Composable
    operator fun RowScope.invoke() {
        Text(context.s(R.string.update_later))
    }
}
