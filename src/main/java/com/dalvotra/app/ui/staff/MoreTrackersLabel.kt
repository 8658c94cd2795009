/*
 * Draws a muted footer line in a lazy list by formatting a string resource with the size of the
 * shared tracker list.
 */
package com.dalvotra.app.ui.staff

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffTrackerDto

/** Footer label showing the number of loaded trackers. */
@Composable
internal fun LazyItemScope.MoreTrackersLabel(list: MutableState<List<StaffTrackerDto>>) {
    // Reading list.value here makes the label recompose whenever the state holds a new list, so
    // the count stays current; an empty list shows 0.
    Text(stringResource(R.string.staff_trackers_more, list.value.size),
        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp,
        modifier = Modifier.padding(vertical = 8.dp))
}
