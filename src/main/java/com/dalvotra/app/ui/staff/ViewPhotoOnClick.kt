/*
 * Click callback that stores the captured chat message in shared viewPhoto state, replacing any
 * previously selected message.
 */
package com.dalvotra.app.ui.staff

import androidx.compose.runtime.MutableState
import com.dalvotra.app.data.api.StaffChatMessageDto

internal class ViewPhotoOnClick(
    private val m: StaffChatMessageDto,
    private val viewPhoto: MutableState<StaffChatMessageDto?>
) : Function0<Unit> {
    override fun invoke() {
        viewPhoto.value = m
    }
}
