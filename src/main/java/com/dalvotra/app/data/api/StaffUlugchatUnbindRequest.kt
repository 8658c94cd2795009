/*
 * Carries only a tracker id and, unlike its sibling types, has no default value.
 */
package com.dalvotra.app.data.api

data class StaffUlugchatUnbindRequest(val tracker_id: Long)
