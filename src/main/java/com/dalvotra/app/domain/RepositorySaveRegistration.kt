package com.dalvotra.app.domain

import com.dalvotra.app.data.db.DriverRegistrationEntity

/**
 * Saving the same registration again goes through upsert rather than insert.
 */
suspend fun Repository.upsertRegistration(entity: DriverRegistrationEntity) {
    db.driverRegistrationDao().upsert(entity)
}
