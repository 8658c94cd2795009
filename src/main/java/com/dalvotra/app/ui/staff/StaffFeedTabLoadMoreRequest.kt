/*
 * Packages a later staff feed page fetch as a suspend function of StaffApi.
 */
package com.dalvotra.app.ui.staff

import com.dalvotra.app.data.api.StaffApi
import com.dalvotra.app.data.api.StaffFeedDto

import retrofit2.Response

internal class StaffFeedTabLoadMoreRequest(
  private val offset: Int,
  private val until: String,
) : suspend (StaffApi) -> Response<StaffFeedDto> {
  override suspend fun invoke(api: StaffApi): Response<StaffFeedDto> {
    // The stored offset and until go to feed unchanged with a fixed limit of 50, so repeated
    // invocations send identical arguments.
    return api.feed(limit = 50, offset = offset, until = until)
  }
}
