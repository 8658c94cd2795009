package com.dalvotra.app.domain

import com.dalvotra.app.data.api.DriverEnvelope

/** Stores the driver record returned by a re-bind. */
suspend fun Repository.saveReboundDriver(body: DriverEnvelope) {
    // Only the nested driver is saved; the rest of the envelope is dropped.
    saveRebound(body.driver)
}
