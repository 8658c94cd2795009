package com.dalvotra.app.ui.trip

import android.content.Context

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dalvotra.app.R

/**
 * Callable only with a RowScope receiver, such as a Button's content lambda.
 */
@Composable
private fun RowScope.TripCancelButtonText(context: Context) {
    Text(tripPanelString(context, R.string.trip_cancel))
}
