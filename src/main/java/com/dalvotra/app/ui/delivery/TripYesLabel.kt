package com.dalvotra.app.ui.delivery

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalvotra.app.R

/**
 * The string is resolved from context each time the label composes.
 */
private fun TripYesLabel(context: Context): @Composable RowScope.() -> Unit = { Text(context.localString(R.string.trip_yes)) }
