/*
 * Renders the send label of the stop sheet at 17 sp, by passing trip_stop_send and the formatter
 * to stopSheetText.
 */
package com.dalvotra.app.ui.trip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.dalvotra.app.R

internal class StopSheetSendButtonText(
    private val format: (Int, Array<out Any?>) -> String
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = stopSheetText(format, R.string.trip_stop_send),
            fontSize = 17.sp
        )
    }
}
