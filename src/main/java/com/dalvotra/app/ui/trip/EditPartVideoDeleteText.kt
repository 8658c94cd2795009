package com.dalvotra.app.ui.trip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dalvotra.app.R

internal class EditPartVideoDeleteText(
    private val format: (Int, Array<out Any?>) -> String
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The color is a fixed one, not a theme color, so it stays the same in every theme.
        Text(
            text = editPartText(format, R.string.stop_video_delete),
            color = WARN_RED
        )
    }
}
