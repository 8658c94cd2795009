package com.dalvotra.app.ui.trip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.dalvotra.app.R

internal class EditPartVideoDeleteText(
    private val format: (Int, Array<out Any?>) -> String
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The color is a fixed literal, not a theme color, so it stays the same in every theme.
        Text(
            text = editPartText(format, R.string.stop_video_delete),
            color = Color(0xFFD92D49)
        )
    }
}
