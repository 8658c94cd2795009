/*
 * Packages a crew-count change as a suspend function of StaffApi that a caller can run later.
 */
package com.dalvotra.app.ui.staff

import com.dalvotra.app.data.api.StaffApi
import com.dalvotra.app.data.api.StaffCrewRequest
import com.dalvotra.app.data.api.StaffOkDto
import com.dalvotra.app.data.api.StaffTrackerDto
import retrofit2.Response

/** Sets the crew count of a tracker. */
internal class CrewAssign(
    private val t: StaffTrackerDto,
    private val n: Int,
) : suspend (StaffApi) -> Response<StaffOkDto> {
    /**
     * Only the tracker's id is sent, and n goes inside StaffCrewRequest unchanged.
     */
    override suspend fun invoke(api: StaffApi) =
        api.crew(t.id, StaffCrewRequest(n))
}
