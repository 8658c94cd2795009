/*
 * Renders a row label counting a route board's off-route entries through a formatted string
 * resource.
 */
package com.dalvotra.app.ui.staff

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffRouteBoardDto

@Composable
fun RowScope.StaffRouteOffLabel(board: StaffRouteBoardDto) {
        // Only the list size is shown, not its entries.
        Text(stringResource(R.string.staff_rb_off, board.off_route.size), fontSize = 15.sp)
}
