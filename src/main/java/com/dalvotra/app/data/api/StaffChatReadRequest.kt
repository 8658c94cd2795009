/*
 * Carries one required Long, last_id, which has no default value.
 */
package com.dalvotra.app.data.api

data class StaffChatReadRequest(val last_id: Long)
