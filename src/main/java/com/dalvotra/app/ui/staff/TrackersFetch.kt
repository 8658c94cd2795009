package com.dalvotra.app.ui.staff

import androidx.compose.runtime.MutableState
import com.dalvotra.app.data.api.StaffApi
import com.dalvotra.app.data.api.StaffTrackersDto
import retrofit2.Response

/** Trackers with an optional search query (blank means none) and the selected filter. */
internal class TrackersFetch(
    private val q: MutableState<String>,
    private val filter: MutableState<String>,
) : suspend (StaffApi) -> Response<StaffTrackersDto> {
    /**
     * Both states are read at each call, so reruns use current input; whitespace-only queries pass
     * null.
     */
    override suspend fun invoke(api: StaffApi) =
        api.trackers(q.value.trim().ifBlank { null }, filter.value)
}
