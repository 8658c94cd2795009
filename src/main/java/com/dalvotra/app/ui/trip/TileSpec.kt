package com.dalvotra.app.ui.trip

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One tile's display state and click handler. sub and selectedColor may be null.
 */
private class TileSpec(
    val icon: ImageVector,
    val label: String,
    val sub: String?,
    val tint: Color,
    val selected: Boolean,
    val selectedColor: Color?,
    val warn: Boolean = false,
    val onClick: () -> Unit,
)
