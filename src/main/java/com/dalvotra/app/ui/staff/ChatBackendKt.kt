package com.dalvotra.app.ui.staff

import android.content.Context

import com.dalvotra.app.data.api.StaffApi
import com.dalvotra.app.data.api.StaffClient
import com.dalvotra.app.data.api.StaffResult

import java.security.MessageDigest

import retrofit2.Response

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
        // Eight bytes give sixteen lowercase hex characters, for example 0x0a prints as "0a";
        // toByteArray encodes the token as UTF-8.
        MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).take(8).joinToString("") { b -> "%02x".format(b) }
    }
