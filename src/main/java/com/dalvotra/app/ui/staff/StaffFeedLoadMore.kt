package com.dalvotra.app.ui.staff

import com.dalvotra.app.data.api.StaffApi
import com.dalvotra.app.data.api.StaffFeedDto
import com.dalvotra.app.data.api.StaffFeedItemDto

import retrofit2.Response

/** Fetch the next page of up to 50 feed items after those already loaded. */
internal suspend fun fetchOlderStaffFeed(
    api: StaffApi,
    have: List<StaffFeedItemDto>,
    until: String,
    q: String,
): Response<StaffFeedDto> = api.feed(50, have.size, until, q)
