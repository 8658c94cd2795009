/*
 * Draws a text button, labelled with the trip-cancel text, whose click sets the pending document
 * kind in confirmDocKind back to null.
 */
package com.dalvotra.app.ui.registration

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ChangeDocCancelButton(
  private val confirmDocKind: MutableState<String?>,
  private val context: Context,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Keying remember on confirmDocKind keeps the same click lambda across recompositions until a
    // different state object is passed.
    TextButton(onClick = remember(confirmDocKind) { { confirmDocKind.value = null } }, content = { TripCancelLabel(context).invoke(this) })
  }
}
