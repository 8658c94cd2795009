/*
 * Pairs an optional staff tracker with an optional code as one bind target.
 */
package com.dalvotra.app.ui.staff

import com.dalvotra.app.data.api.StaffTrackerDto

data class BindTarget(val tracker: StaffTrackerDto?, val code: String?)
