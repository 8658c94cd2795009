/*
 * Wraps one required state string, which has no default value.
 */
package com.dalvotra.app.data.api

data class StaffPowerRequest(val state: String)
