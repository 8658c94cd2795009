package com.dalvotra.app.ui.staff

import com.dalvotra.app.data.api.StaffApi
import com.dalvotra.app.data.api.StaffPlaceDto
import retrofit2.Response

/** One server place lookup for the given coordinates. */
internal suspend fun lookupPlace(api: StaffApi, lat: Double, lon: Double): Response<StaffPlaceDto> = api.place(lat, lon)
