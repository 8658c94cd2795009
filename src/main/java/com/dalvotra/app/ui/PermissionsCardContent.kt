/*
 * Renders the permissions card, whose body switches on whether foreground location is granted.
 * Before that grant, its button only sets the shared showLocationDisclosure flag, leaving the next
 * step to whatever reads that state. After the grant, its button asks for background location
 * through the supplied launcher. A settings link follows in both states.
 */
package com.dalvotra.app.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R

/**
 * Takes the flags as MutableState rather than plain values, so clicks in the card write state
 * owned by the enclosing screen.
 */
internal class PermissionsCardContent(
    private val showLocationDisclosure: MutableState<Boolean>,
    private val backgroundLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val context: Context,
    private val foregroundGranted: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(mainScreenString(context, R.string.permissions_title), fontWeight = FontWeight.Bold)
            // Chosen on each composition from the foregroundGranted state passed in, so the card
            // shows exactly one of the two request paths.
            if (!isForegroundGranted(foregroundGranted)) {
                Text(mainScreenString(context, R.string.location_not_granted), fontSize = 14.sp)
                // This does not request the permission itself. It only raises the disclosure flag.
                Button(onClick = { setShowLocationDisclosure(showLocationDisclosure, true) }, modifier = Modifier.fillMaxWidth()) {
                    Text(mainScreenString(context, R.string.allow_location))
                }
            } else {
                Text(mainScreenString(context, R.string.bg_permission_explain), fontSize = 14.sp)
                // Background location is offered only in the granted branch. The Boolean result
                // goes to whatever callback the launcher was created with.
                Button(onClick = { backgroundLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION) }, modifier = Modifier.fillMaxWidth()) {
                    Text(mainScreenString(context, R.string.allow_background))
                }
            }
            // Placed outside the branch so the settings route stays available whatever the grant
            // state.
            TextButton(onClick = { openAppSettings(context) }, modifier = Modifier.fillMaxWidth()) {
                Text(mainScreenString(context, R.string.open_app_settings))
            }
        }
    }
}
