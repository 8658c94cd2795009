package com.dalvotra.app.ui.staff

import com.dalvotra.app.data.api.StaffChatMessageDto

// Falls back to the message's own url when no fresh one comes back.
internal class ResolvedUrl(
    private val fresh: suspend (Long) -> String?,
    private val m: StaffChatMessageDto
) : suspend () -> String? {
    /**
     * Each call asks for a fresh url by message id before using the fallback.
     */
    override suspend fun invoke(): String? {
        return fresh(m.id) ?: m.url
    }
}
