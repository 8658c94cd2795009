/*
 * Renders the cancel label in a row slot by passing trip_cancel and the given formatter to
 * editPartText.
 */
package com.dalvotra.app.ui.trip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dalvotra.app.R

internal class EditPartCancelText(
    private val format: (Int, Array<out Any?>) -> String
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = editPartText(format, R.string.trip_cancel)
        )
    }
}
