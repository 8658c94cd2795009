/*
 * Sends every chat operation of this backend through one generic call helper, which runs the
 * request on the IO dispatcher and turns the Retrofit response or thrown error into a ChatCall
 * value. Each route passes a lambda that picks the ApiService method and a mapper that reshapes
 * the body. Failures carry a localized message chosen from the server's error code. The owner
 * identity comes from the stored device token, and owners re-reads it on a timer.
 */
package com.dalvotra.app.ui.staff

import android.content.Context
import com.dalvotra.app.R
import com.dalvotra.app.data.api.ApiService
import com.dalvotra.app.data.api.DeviceTokenStore
import com.dalvotra.app.data.api.RetrofitClient
import com.dalvotra.app.data.api.StaffChatMessagesDto
import com.dalvotra.app.data.api.StaffChatReadRequest
import com.dalvotra.app.data.api.StaffChatSendRequest
import com.dalvotra.app.data.api.StaffChatUploadEnvelope
import com.dalvotra.app.data.api.StaffChatUploadRequest
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.Response

// ---------------------------------------------------------------------------
// Backend on the driver chat endpoints. The room argument is not used by any call;
// every method forwards to its route with only the remaining arguments.
// ---------------------------------------------------------------------------
object DriverChatBackend : ChatBackend {

    override val folder = "driver_chat_outbox"
    /**
     * Recomputed on each call from the stored token, so a token change shows up at the next read.
     */
    override fun owner(context: Context) = tokenPrint(DeviceTokenStore.get(context))

    // Polls the current owner every five seconds, emitting only changes.
    override fun owners(context: Context): Flow<String> = flow {
        // Loops until the collector is cancelled, with delay as the cancellation point; a null
        // owner emits nothing, and distinctUntilChanged turns an unchanged value every five
        // seconds into a single emission.
        while (true) {
            owner(context)?.let { emit(it) }
            delay(5_000L)
        }
    }.distinctUntilChanged()

    /** Run one call, folding the failure into a [ChatCall] so no caller needs a try. */
    suspend fun <T, R> call(
        context: Context,
        block: suspend (ApiService) -> Response<T>,
        map: (T) -> R,
    ): ChatCall<R> = withContext(Dispatchers.IO) {
        try {
            val response = block(RetrofitClient.apiService)
            val body = response.body()
            // A 2xx reply with a null body also goes down the failure branch.
            if (response.isSuccessful && body != null) {
                ChatCall.Ok(map(body))
            } else {
                // An empty or non-JSON error body makes JSONObject throw, so code becomes null and
                // the generic message is used; for example, a 403 with code chat_closed yields the
                // generic message and closed true, while bad_size yields the too-big message.
                val code = runCatching {
                    JSONObject(response.errorBody()?.string() ?: "")
                        .optString("code")
                }.getOrNull()
                ChatCall.Failed(
                    message = context.getString(
                        if (code == "bad_size") R.string.driver_chat_too_big
                        else R.string.staff_error_generic,
                    ),
                    closed = response.code() == 403 && code == "chat_closed",
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so the broad Exception catch below does not swallow coroutine cancellation.
            throw e
        } catch (_: IOException) {
            ChatCall.Failed(context.getString(R.string.staff_no_network))
        } catch (_: Exception) {
            ChatCall.Failed(context.getString(R.string.staff_error_generic))
        }
    }

    override suspend fun messages(
        context: Context, room: Int, after: Long?, before: Long?, limit: Int,
    ): ChatCall<StaffChatMessagesDto> = call(context, { it.chatMessages(after, before, limit) }, { it })

    override suspend fun send(
        context: Context, room: Int, body: StaffChatSendRequest,
    ): ChatCall<Unit> = call(context, { it.chatSend(body) }, { Unit })

    override suspend fun upload(
        context: Context, room: Int, body: StaffChatUploadRequest,
    ): ChatCall<StaffChatUploadEnvelope> = call(context, { it.chatUpload(body) }, { it })

    override suspend fun uploadDone(context: Context, id: Long): ChatCall<Unit> =
        call(context, { it.chatUploadDone(id) }, { Unit })

    /**
     * Any failure collapses to null, dropping its message and closed flag.
     */
    override suspend fun mediaUrl(context: Context, id: Long): String? =
        (call(context, { it.chatMediaUrl(id) }, { it.url }) as? ChatCall.Ok)?.value

    /**
     * The result is the unread count the server returns after marking messages up to last as read.
     */
    override suspend fun read(context: Context, room: Int, last: Long): ChatCall<Int> =
        call(context, { it.chatRead(StaffChatReadRequest(last_id = last)) }, { it.unread })
}
