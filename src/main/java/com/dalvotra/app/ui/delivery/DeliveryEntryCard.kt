/*
 * Shows a full-width card with the delivery title and one button that passes the tap straight to
 * the caller's onOpen. The card holds no state of its own. The caller's enabled flag alone decides
 * whether the button reacts. Both texts come from localString, which is declared in the delivery
 * screen file.
 */
package com.dalvotra.app.ui.delivery

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.ui.fleetButtonShape

/** The delivery driver's way from the main screen to the route: in place of the trip panel. */
@Composable
fun DeliveryEntryCard(context: Context, enabled: Boolean, onOpen: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(context.localString(R.string.dlv_title), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // The button uses the 52 dp height and fleetButtonShape of the route buttons on the
            // delivery screen, so both screens look alike.
            Button(
                onClick = onOpen,
                enabled = enabled,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = fleetButtonShape,
            ) { Text(context.localString(R.string.dlv_open_route)) }
        }
    }
}
