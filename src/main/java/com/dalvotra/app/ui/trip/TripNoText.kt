package com.dalvotra.app.ui.trip

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalvotra.app.R

@Composable
private fun RowScope.TripNoText(context: Context) {
    // Shows the same trip_no string as the GPS override cancel label.
    Text(tripPanelString(context, R.string.trip_no))
}
