/*
 * Runs a staff command from a tracker card: "unbind" calls the unbind endpoint and reports the
 * tracker from the response, and any other value is sent as a power command. Both paths report
 * failures through staffMessage and onError, then clear busy.
 */
package com.dalvotra.app.ui.staff

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalvotra.app.R
import com.dalvotra.app.data.api.StaffClient
import com.dalvotra.app.data.api.StaffResult
import com.dalvotra.app.data.api.StaffTrackerDto

internal suspend fun trackerCardAction(
  what: String,
  context: Context,
  onChanged: (StaffTrackerDto?, String) -> Unit,
  onError: (String) -> Unit,
  t: StaffTrackerDto,
  busy: MutableState<Boolean>,
) {
  if (what == "unbind") {
    val r = StaffClient.call(context, block = trackerUnbindCall(t))
    if (r is StaffResult.Ok) onChanged(r.value.tracker, context.getString(R.string.staff_unbind_done))
    else onError(staffMessage(context, r))
    busy.value = false
    return
  }
  val r = StaffClient.call(context, block = trackerPowerCall(t, what))
  // The power call's result is not read here, so no tracker is reported, only the sent message.
  if (r is StaffResult.Ok) onChanged(null, context.getString(R.string.staff_power_sent))
  else onError(staffMessage(context, r))
  busy.value = false
}
