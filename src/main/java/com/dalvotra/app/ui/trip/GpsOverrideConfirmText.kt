package com.dalvotra.app.ui.trip

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalvotra.app.R

@Composable
private fun RowScope.GpsOverrideConfirmText(context: Context) {
    // Confirm label for the GPS override, taken from the trip panel strings.
    Text(tripPanelString(context, R.string.trip_gps_override_confirm))
}
