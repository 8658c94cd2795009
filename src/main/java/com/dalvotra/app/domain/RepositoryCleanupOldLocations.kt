package com.dalvotra.app.domain

suspend fun Repository.cleanupOldLocations(daysOld: Int) {
    // Int arithmetic runs until the 1000L factor; daysOld = 30 gives 2,592,000,000 ms.
    val cutoff = System.currentTimeMillis() - (daysOld * 24 * 60 * 60 * 1000L)
    db.locationDao().deleteOldSyncedLocations(cutoff)
}
