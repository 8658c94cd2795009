/*
 * Saves a new crew size for a tracker through the staff API, reports success or a failure message
 * through the callbacks, and clears busy either way.
 */
package com.dalvotra.app.ui.staff

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffClient
import com.dalvotra.app.data.api.StaffResult
import com.dalvotra.app.data.api.StaffTrackerDto

internal suspend fun trackerCardSaveCrew(
  context: Context,
  onChanged: (StaffTrackerDto?, String) -> Unit,
  t: StaffTrackerDto,
  n: Int,
  onError: (String) -> Unit,
  busy: MutableState<Boolean>,
) {
  val result = StaffClient.call(context, block = CrewAssign(t, n))
  if (result is StaffResult.Ok) {
    // The reported tracker is a local copy with crew_size set to n, not data read from the
    // response.
    onChanged(t.copy(crew_size = n), context.getString(R.string.staff_crew_saved))
  } else {
    onError(staffMessage(context, result))
  }
  busy.value = false
}
