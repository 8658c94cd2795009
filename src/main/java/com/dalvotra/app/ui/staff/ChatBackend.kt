package com.dalvotra.app.ui.staff

import android.content.Context

import com.dalvotra.app.data.api.StaffChatMessagesDto
import com.dalvotra.app.data.api.StaffChatSendRequest
import com.dalvotra.app.data.api.StaffChatUploadEnvelope
import com.dalvotra.app.data.api.StaffChatUploadRequest

import kotlinx.coroutines.flow.Flow

/** [ChatStore]'un üstünde çalıştığı sohbet taşıma sözleşmesi. */
interface ChatBackend {
    val folder: String

    /**
     * A one-off read that may yield null, while the owners flow emits only non-null values.
     */
    fun owner(context: Context): String?

    fun owners(context: Context): Flow<String>

    suspend fun send(context: Context, room: Int, body: StaffChatSendRequest): ChatCall<Unit>

    suspend fun read(context: Context, room: Int, last: Long): ChatCall<Int>
    suspend fun upload(context: Context, room: Int, body: StaffChatUploadRequest): ChatCall<StaffChatUploadEnvelope>
    suspend fun uploadDone(context: Context, id: Long): ChatCall<Unit>

    suspend fun messages(
        context: Context,
        room: Int,
        after: Long?,
        before: Long?,
        limit: Int,
    ): ChatCall<StaffChatMessagesDto>
    /**
     * Returns a bare nullable String rather than ChatCall, so a missing URL carries no error
     * message.
     */
    suspend fun mediaUrl(context: Context, id: Long): String?
}
