package com.dalvotra.app.ui.staff

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dalvotra.app.data.api.StaffFeedItemDto

internal class StaffFeedItemRowContent(
  private val items: List<StaffFeedItemDto>,
) {
  @Composable
  fun Content(scope: LazyItemScope, index: Int) {
    // index must be within items, otherwise this throws IndexOutOfBoundsException.
    val item: StaffFeedItemDto = items[index]
    FeedRow(item)
  }
}
