/*
 * Represents an outcome as Ok with a value or one of three failures.
 */
package com.dalvotra.app.data.api

sealed interface StaffResult<out T> {
    data class Ok<T>(val value: T) : StaffResult<T>
    /**
     * Typed as Nothing, so with covariant T it fits any StaffResult.
     */
    data class Refused(
        val status: Int,
        val message: String?,
        val code: String?,
        val detail: StaffErrorDto?,
    ) : StaffResult<Nothing>
    data object SignedOut : StaffResult<Nothing>
    data object Offline : StaffResult<Nothing>
}
