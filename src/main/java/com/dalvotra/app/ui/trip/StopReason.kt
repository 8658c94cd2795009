package com.dalvotra.app.ui.trip

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Pairs a reason code with a string-resource label and an icon.
 */
private class StopReason(val code: String, @StringRes val label: Int, val icon: ImageVector)
