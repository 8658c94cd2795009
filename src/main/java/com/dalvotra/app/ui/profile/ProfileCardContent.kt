/*
 * Renders a profile row that shows the app's current language and lets the user change it through
 * a dialog. The class keeps a Repository and a Context, and render is a ColumnScope extension, so
 * it must be called inside a Column. Tapping the row or its edit button sets a remembered flag
 * that shows LanguageDialog. Picking a code closes the dialog, stores the code through the
 * repository, then passes it to AppLanguages.apply; dismissing only closes it.
 */
package com.dalvotra.app.ui.profile

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.domain.Repository
import com.dalvotra.app.ui.AppLanguages
import com.dalvotra.app.ui.LanguageDialog

internal class ProfileCardContent(
    private val repository: Repository,
    private val context: Context,
) {
    @Composable
    fun ColumnScope.render() {
        // Held with remember, so the flag survives recomposition but goes back to false once this
        // content leaves the composition.
        var showLanguageDialog by remember { mutableStateOf(false) }

        Row(
            Modifier
                .fillMaxWidth()
                .clickable { showLanguageDialog = true }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription makes accessibility services skip the icon, leaving the
            // two texts to carry the meaning.
            Icon(
                Icons.Filled.Language,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all leftover width, which pushes the edit button to
            // the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    profileString(context, R.string.profile_language),
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The language name is looked up from AppLanguages.current() when this composes,
                // not passed in.
                Text(
                    AppLanguages.name(AppLanguages.current()),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            TextButton(onClick = { showLanguageDialog = true }) {
                ProfileEditButtonText(context)
            }
        }

        if (showLanguageDialog) {
            // The order in onPick is: hide the dialog, save the code with
            // repository.changeLanguage, then apply it.
            LanguageDialog(
                onPick = { code ->
                    showLanguageDialog = false
                    repository.changeLanguage(code)
                    AppLanguages.apply(code)
                },
                onDismiss = { showLanguageDialog = false },
            )
        }
    }
}
