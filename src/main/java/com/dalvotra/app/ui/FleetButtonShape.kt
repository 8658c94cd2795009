package com.dalvotra.app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** The one button shape of the app's screens. */
val fleetButtonShape: Shape = RoundedCornerShape(12.dp)
