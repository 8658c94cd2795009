package com.dalvotra.app.ui.staff

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalvotra.app.data.api.StaffFeedItemDto
import com.dalvotra.app.domain.StaffFeedModel
import com.dalvotra.app.ui.fleetButtonShape

import kotlinx.coroutines.CoroutineScope

/**
 * Footer under the feed list with a "Show more" button and, when allowed, a "Mark caught up"
 * button. Every read goes through modelState.value, so each click acts on the model current at
 * that moment.
 */
internal class StaffFeedTabItemContent(
  private val scope: CoroutineScope,
  private val context: Context,
  private val canMarkAll: Boolean,
  private val onUnread: (Int) -> Unit,
  private val modelState: MutableState<StaffFeedModel<StaffFeedItemDto>>,
) {
  @Composable
  fun Content(item: LazyItemScope) {
    Column(
      verticalArrangement = Arrangement.spacedBy(6.dp),
      modifier = Modifier.fillMaxWidth(),
    ) {
      // The button is hidden completely once the model reports there is nothing more to load.
      if (modelState.value.canLoadMore) {
        // It is disabled while moreBusy is set, so taps during a load do nothing.
        OutlinedButton(
          onClick = {
            if (modelState.value.searching) {
              // While a search is active, more results come through the search path instead of the
              // plain feed.
              loadMoreFound(
                scope = scope,
                modelState = modelState,
                context = context,
              )
            } else {
              loadMore(
                scope = scope,
                modelState = modelState,
                context = context,
              )
            }
          },
          modifier = Modifier.fillMaxWidth().height(48.dp),
          enabled = !modelState.value.moreBusy,
          shape = fleetButtonShape,
        ) { Text("Show more") }
      }
      if (canMarkAll) {
        // Only offered when the caller allows marking the feed as read.
        TextButton(
          onClick = {
            // null means there is no point the feed can be marked up to,
            // so do nothing.
            val until = modelState.value.manualMarkUntil(FEED_OPS) ?: return@TextButton
            mark(
              scope = scope,
              modelState = modelState,
              context = context,
              onUnread = onUnread,
              until = until,
            )
          },
          modifier = Modifier.fillMaxWidth(),
        ) { Text("Mark caught up") }
      }
    }
  }
}
