/*
 * Send body pairing message text with a required client_id string.
 */
package com.dalvotra.app.data.api

data class StaffChatSendRequest(val text: String, val client_id: String)
