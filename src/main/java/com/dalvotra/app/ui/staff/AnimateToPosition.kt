/*
 * Animates a Compose ScrollState to the given offset, suspending until the animation completes.
 */
package com.dalvotra.app.ui.staff

import androidx.compose.foundation.ScrollState

suspend fun animateToPosition(scroll: ScrollState, to: Int) {
    scroll.animateScrollTo(to)
}
