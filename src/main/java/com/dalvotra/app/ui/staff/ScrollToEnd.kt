package com.dalvotra.app.ui.staff

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/**
 * Suspends until cancelled while the content does not overflow, since maxValue then stays zero.
 */
suspend fun scrollToEnd(scroll: ScrollState) {
    // Wait until the scroll state reports a positive, finite end.
    snapshotFlow { scroll.maxValue }.first { it in 1..<Int.MAX_VALUE }
    scroll.scrollTo(scroll.maxValue)
}
