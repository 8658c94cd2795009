/*
 * Wraps one integer crew size as a single-field request object.
 */
package com.dalvotra.app.data.api

data class StaffCrewRequest(val crew_size: Int)
