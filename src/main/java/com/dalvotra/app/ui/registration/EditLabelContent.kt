package com.dalvotra.app.ui.registration

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the edit button in a review section. */
internal class EditLabelContent(private val editLabel: String) : @Composable (RowScope) -> Unit {
  /**
   * Shows editLabel as given, so the caller passes already resolved text.
   */
  @Composable
  override fun invoke(scope: RowScope) { Text(editLabel) }
}
