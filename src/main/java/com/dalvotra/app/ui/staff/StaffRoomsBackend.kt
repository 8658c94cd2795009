/*
 * Routes each staff-room chat operation through staffChatCall. Each call pairs a request lambda on
 * the client it supplies with a mapper that shapes the response into the ChatCall value callers
 * expect. The owner comes from the staff session token, either read once or observed as a flow.
 */
package com.dalvotra.app.ui.staff

import android.content.Context
import com.dalvotra.app.data.api.StaffChatMessagesDto
import com.dalvotra.app.data.api.StaffChatReadRequest
import com.dalvotra.app.data.api.StaffChatSendRequest
import com.dalvotra.app.data.api.StaffChatUploadEnvelope
import com.dalvotra.app.data.api.StaffChatUploadRequest
import com.dalvotra.app.data.api.StaffSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

/** Staff-rooms flavor of [ChatBackend], backed by the staff session's chat endpoints. */
object StaffRoomsBackend : ChatBackend {
    override val folder = "chat_outbox"

    override fun owner(context: Context): String? =
        tokenPrint(StaffSession.token(context.applicationContext))

    /**
     * A null session passes a null token to tokenPrint, and mapNotNull drops any null print, so
     * the flow emits only non-null owners.
     */
    override fun owners(context: Context): Flow<String> =
        StaffSession.observe(context.applicationContext).mapNotNull { tokenPrint(it?.token) }

    override suspend fun messages(context: Context, room: Int, after: Long?, before: Long?, limit: Int): ChatCall<StaffChatMessagesDto> =
        staffChatCall(context, { it.chatMessages(room, after, before, limit) }) { it }

    override suspend fun send(context: Context, room: Int, body: StaffChatSendRequest): ChatCall<Unit> =
        staffChatCall(context, { it.chatSend(room, body) }) { Unit }

    override suspend fun upload(context: Context, room: Int, body: StaffChatUploadRequest): ChatCall<StaffChatUploadEnvelope> =
        staffChatCall(context, { it.chatUpload(room, body) }) { it }

    override suspend fun uploadDone(context: Context, id: Long): ChatCall<Unit> =
        staffChatCall(context, { it.chatUploadDone(id) }) { Unit }

    /**
     * Only a ChatCall.Ok result yields its url; every other outcome becomes null.
     */
    override suspend fun mediaUrl(context: Context, id: Long): String? =
        (staffChatCall(context, { it.chatMediaUrl(id) }) { it.url } as? ChatCall.Ok)?.value

    /**
     * Maps the read acknowledgement to its unread count.
     */
    override suspend fun read(context: Context, room: Int, last: Long): ChatCall<Int> =
        staffChatCall(context, { it.chatRead(room, StaffChatReadRequest(last)) }) { it.unread }
}
