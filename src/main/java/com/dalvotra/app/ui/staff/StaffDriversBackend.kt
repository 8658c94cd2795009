/*
 * Implements ChatBackend for driver chats: each operation goes through staffChatCall to the
 * matching driverChat endpoint, and the trailing lambda maps a successful response to the returned
 * value.
 */
package com.dalvotra.app.ui.staff

import android.content.Context
import com.dalvotra.app.data.api.StaffChatReadRequest
import com.dalvotra.app.data.api.StaffChatSendRequest
import com.dalvotra.app.data.api.StaffChatUploadRequest

object StaffDriversBackend : ChatBackend {
    override val folder = "driver_chats_outbox"
    /**
     * Owner lookups delegate to StaffRoomsBackend, so both backends resolve the same owners for a
     * given context.
     */
    override fun owner(context: Context) = StaffRoomsBackend.owner(context)
    override fun owners(context: Context) = StaffRoomsBackend.owners(context)
    /**
     * messages and upload pass the response through unchanged.
     */
    override suspend fun messages(context: Context, room: Int, after: Long?, before: Long?, limit: Int) =
        staffChatCall(context, { api -> api.driverChatMessages(room, after, before, limit) }) { it }
    override suspend fun send(context: Context, room: Int, body: StaffChatSendRequest) =
        staffChatCall(context, { api -> api.driverChatSend(room, body) }) { Unit }
    override suspend fun upload(context: Context, room: Int, body: StaffChatUploadRequest) =
        staffChatCall(context, { api -> api.driverChatUpload(room, body) }) { it }
    override suspend fun uploadDone(context: Context, id: Long) =
        staffChatCall(context, { api -> api.driverChatUploadDone(id) }) { Unit }
    // Any failed call yields null instead of a URL.
    override suspend fun mediaUrl(context: Context, id: Long) =
        (staffChatCall(context, { api -> api.driverChatMediaUrl(id) }) { it.url } as? ChatCall.Ok<String>)?.value
    /**
     * Wraps last in a StaffChatReadRequest and keeps only the unread count from the response.
     */
    override suspend fun read(context: Context, room: Int, last: Long) =
        staffChatCall(context, { api -> api.driverChatRead(room, StaffChatReadRequest(last)) }) { it.unread }
}
