/*
 * Provides the cancel label as row content by reading trip_cancel through registrationString, and
 * ChangeDocCancelButton reuses it for its button text.
 */
package com.dalvotra.app.ui.registration

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalvotra.app.R

internal class TripCancelLabel(private val context: Context) : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(scope: RowScope) { Text(registrationString(context, R.string.trip_cancel)) }
}
