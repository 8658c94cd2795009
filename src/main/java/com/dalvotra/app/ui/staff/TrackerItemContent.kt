/*
 * Renders the tracker at index i as a row whose tap selects it and clears any shown notice and
 * error.
 */
package com.dalvotra.app.ui.staff

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalvotra.app.data.api.StaffTrackerDto

/** Renders one tracker row + tap-to-select. */
@Composable
internal fun LazyItemScope.TrackerItemContent(
    items: List<StaffTrackerDto>,
    i: Int,
    selected: MutableState<StaffTrackerDto?>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
) {
    // i must be a valid index into items, or this throws.
    val t = items[i]
    TrackerRow(t) { selected.value = t; notice.value = null; error.value = null }
}
