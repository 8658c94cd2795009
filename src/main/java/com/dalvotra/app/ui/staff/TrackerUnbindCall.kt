package com.dalvotra.app.ui.staff

import com.dalvotra.app.data.api.StaffApi
import com.dalvotra.app.data.api.StaffTrackerDto
import com.dalvotra.app.data.api.StaffTrackerEnvelope
import retrofit2.Response

/** Staff API call that unbinds the given tracker. */
fun trackerUnbindCall(t: StaffTrackerDto): suspend (StaffApi) -> Response<StaffTrackerEnvelope> = { it.unbind(t.id) }
