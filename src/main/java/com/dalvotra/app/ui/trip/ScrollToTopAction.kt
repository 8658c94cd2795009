package com.dalvotra.app.ui.trip

import androidx.compose.foundation.ScrollState

internal class ScrollToTopAction(
    private val scroll: ScrollState
) {
    /**
     * Suspends until the animation to offset 0 ends, so it must run in a coroutine.
     */
    suspend fun invoke() {
        scroll.animateScrollTo(0)
    }
}
