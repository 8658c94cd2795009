/*
 * Packages a staff feed search as a suspend function of StaffApi, passing the stored query q to
 * feed with a limit of 50.
 */
package com.dalvotra.app.ui.staff

import com.dalvotra.app.data.api.StaffApi
import com.dalvotra.app.data.api.StaffFeedDto

import retrofit2.Response

internal class StaffFeedTabSearchRequest(
  private val q: String,
) : suspend (StaffApi) -> Response<StaffFeedDto> {
  override suspend fun invoke(api: StaffApi): Response<StaffFeedDto> {
    return api.feed(limit = 50, q = q)
  }
}
