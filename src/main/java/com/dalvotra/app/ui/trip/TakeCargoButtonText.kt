package com.dalvotra.app.ui.trip

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalvotra.app.R

@Composable
private fun RowScope.TakeCargoButtonText(context: Context) {
    // Button label for taking cargo, taken from the trip panel strings.
    Text(tripPanelString(context, R.string.trip_take_cargo))
}
