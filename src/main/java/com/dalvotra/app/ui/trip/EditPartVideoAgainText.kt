/*
 * Renders the record-again label in a row slot by passing stop_video_again and the given formatter
 * to editPartText.
 */
package com.dalvotra.app.ui.trip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dalvotra.app.R

internal class EditPartVideoAgainText(
    private val format: (Int, Array<out Any?>) -> String
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = editPartText(format, R.string.stop_video_again)
        )
    }
}
