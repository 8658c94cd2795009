package com.dalvotra.app.ui.staff

import com.dalvotra.app.data.api.StaffApi
import com.dalvotra.app.data.api.StaffOkDto
import com.dalvotra.app.data.api.StaffPowerRequest
import com.dalvotra.app.data.api.StaffTrackerDto
import retrofit2.Response

/** Staff API call that sends the given power command for the tracker. */
fun trackerPowerCall(t: StaffTrackerDto, what: String): suspend (StaffApi) -> Response<StaffOkDto> =
  { it.power(t.id, StaffPowerRequest(what)) }
