/*
 * Defines the chat transport contract and two helpers around the staff API. Each network operation
 * is a suspend call that returns a ChatCall, so callers handle success and failure in one shape.
 * staffChatCall turns a StaffClient result into that shape: an Ok value goes through map, and
 * every other result becomes Failed with staffMessage text. tokenPrint derives a short, stable
 * fingerprint from a token.
 */
package com.dalvotra.app.ui.staff

import android.content.Context

import com.dalvotra.app.data.api.StaffApi
import com.dalvotra.app.data.api.StaffClient
import com.dalvotra.app.data.api.StaffResult

import com.dalvotra.app.data.api.StaffChatMessagesDto
import com.dalvotra.app.data.api.StaffChatSendRequest
import com.dalvotra.app.data.api.StaffChatUploadEnvelope
import com.dalvotra.app.data.api.StaffChatUploadRequest

import java.security.MessageDigest

import kotlinx.coroutines.flow.Flow

import retrofit2.Response

/** [ChatStore]'un üstünde çalıştığı sohbet taşıma sözleşmesi. */
interface ChatBackend {
    val folder: String

    fun owner(context: Context): String?

    fun owners(context: Context): Flow<String>

    suspend fun send(context: Context, room: Int, body: StaffChatSendRequest): ChatCall<Unit>

    suspend fun read(context: Context, room: Int, last: Long): ChatCall<Int>
    suspend fun upload(context: Context, room: Int, body: StaffChatUploadRequest): ChatCall<StaffChatUploadEnvelope>
    /**
     * Finishing an upload is addressed by id alone, not by room.
     */
    suspend fun uploadDone(context: Context, id: Long): ChatCall<Unit>

    suspend fun messages(
        context: Context,
        room: Int,
        after: Long?,
        before: Long?,
        limit: Int,
    ): ChatCall<StaffChatMessagesDto>
    /**
     * Unlike the other calls, this returns a bare nullable string rather than a ChatCall, so no
     * failure message reaches the caller.
     */
    suspend fun mediaUrl(context: Context, id: Long): String?
}

/** [StaffClient] çağrısını sohbete uygun [ChatCall] sonucuna çevirir. */
suspend fun <T, R> staffChatCall(
    context: Context,
    block: suspend (StaffApi) -> Response<T>,
    map: (T) -> R,
): ChatCall<R> = when (val r = StaffClient.call(context, block = block)) {
    is StaffResult.Ok -> ChatCall.Ok(map(r.value))
    else -> ChatCall.Failed(staffMessage(context, r))
}

/** Token'ın SHA-256 özetinin ilk 8 baytı, onaltılı yazıyla; token boşsa null. */
fun tokenPrint(token: String?): String? =
    token?.takeIf { it.isNotBlank() }?.let {
        // Blank tokens never reach the hash. Eight digest bytes, each padded by "%02x" (for
        // example 0x0a becomes "0a"), always give 16 lowercase hex characters. toByteArray uses
        // UTF-8.
        MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).take(8).joinToString("") { b -> "%02x".format(b) }
    }
