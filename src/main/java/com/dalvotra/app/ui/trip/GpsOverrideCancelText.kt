package com.dalvotra.app.ui.trip

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalvotra.app.R

@Composable
private fun RowScope.GpsOverrideCancelText(context: Context) {
    // The cancel label reuses the generic trip_no string, shared with TripNoText.
    Text(tripPanelString(context, R.string.trip_no))
}
