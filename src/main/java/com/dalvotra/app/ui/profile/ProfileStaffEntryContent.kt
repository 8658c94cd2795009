/*
 * Renders the staff-entry label as 15sp text through profileString with the held Context; render
 * must be called inside a Row.
 */
package com.dalvotra.app.ui.profile

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R

internal class ProfileStaffEntryContent(private val context: Context) {
    @Composable
    fun RowScope.render() {
        Text(profileString(context, R.string.staff_entry), fontSize = 15.sp)
    }
}
