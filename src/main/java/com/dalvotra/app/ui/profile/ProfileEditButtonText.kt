/*
 * Shows the localized profile_edit string as a Text inside a row, such as a button's content.
 */
package com.dalvotra.app.ui.profile

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalvotra.app.R

@Composable
internal fun RowScope.ProfileEditButtonText(context: Context) {
    Text(profileString(context, R.string.profile_edit))
}
