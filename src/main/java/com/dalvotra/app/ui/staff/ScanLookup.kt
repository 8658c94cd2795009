/*
 * Defers a code lookup as a suspend function of StaffApi and returns the raw Retrofit response.
 */
package com.dalvotra.app.ui.staff

import com.dalvotra.app.data.api.StaffApi
import com.dalvotra.app.data.api.StaffLookupDto
import retrofit2.Response

/** Looks up a scanned code. */
internal class ScanLookup(
    private val code: String,
) : suspend (StaffApi) -> Response<StaffLookupDto> {
    /**
     * The code is sent untrimmed.
     */
    override suspend fun invoke(api: StaffApi) = api.lookup(code)
}
