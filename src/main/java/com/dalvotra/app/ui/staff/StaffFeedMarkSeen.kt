package com.dalvotra.app.ui.staff

import com.dalvotra.app.data.api.StaffApi
import com.dalvotra.app.data.api.StaffOkDto
import com.dalvotra.app.data.api.StaffSeenRequest

import retrofit2.Response

/** Tell the server the feed has been seen up to [until]. */
internal suspend fun markStaffFeedSeen(api: StaffApi, until: String): Response<StaffOkDto> =
    api.seen(StaffSeenRequest(until))
