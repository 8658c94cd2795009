package com.dalvotra.app.domain

class Repository {

    data class Diagnostics(val playServicesOk: Boolean, val gpsProviderEnabled: Boolean, val networkProviderEnabled: Boolean,
        val totalPoints: Int, val unsyncedPoints: Int, val lastLatitude: Double?, val lastLongitude: Double?, val lastTimestamp: Long?)

    enum class JoinCheck { OK, BAD, TOO_MANY, OFFLINE }

    /**
     * Sealed, so a `when` over a result covers every case without an else branch, and adding a
     * subclass breaks those `when`s until they handle it.
     */
    sealed class PhonesResult {
        object Offline : PhonesResult()
        data class Rejected(val reason: String) : PhonesResult()
        object Saved : PhonesResult()
    }

    sealed class RebindResult {
        data class Bound(val status: String) : RebindResult()
        data object Offline : RebindResult()
        data class Rejected(val reason: String) : RebindResult()
    }

    /**
     * Retry and Sent carry no data, so each is a single shared instance.
     */
    sealed interface Submit {
        data class PhotoMissing(val kind: String) : Submit
        data class Rejected(val message: String) : Submit
        data object Retry : Submit
        data object Sent : Submit
    }
}
