/*
 * Renders the stop sheet's cancel label by passing trip_cancel and the given formatter to
 * stopSheetText, in default style.
 */
package com.dalvotra.app.ui.trip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dalvotra.app.R

internal class StopSheetCancelButtonText(
    private val format: (Int, Array<out Any?>) -> String
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = stopSheetText(format, R.string.trip_cancel)
        )
    }
}
