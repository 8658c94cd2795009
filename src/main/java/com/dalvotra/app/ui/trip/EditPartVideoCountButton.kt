/*
 * Draws the content of a video-count control: a 22 dp camera icon tinted MEDIA_BLUE, an 8 dp gap,
 * then a 16 sp label. The label comes from editPartText with stop_video_count and two format
 * arguments, in order: the current video count, then the video cap from limits.
 */
package com.dalvotra.app.ui.trip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalvotra.app.R
import com.dalvotra.app.data.api.StopMediaLimitsDto

internal class EditPartVideoCountButton(
    private val videos: Int,
    private val limits: StopMediaLimitsDto,
    private val format: (Int, Array<out Any?>) -> String
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The icon has a null content description, so the text label next to it carries the
        // meaning.
        Icon(Icons.Filled.Videocam, null, Modifier.size(22.dp), tint = MEDIA_BLUE)
        Spacer(Modifier.width(8.dp))
        Text(editPartText(format, R.string.stop_video_count, videos, limits.videos), fontSize = 16.sp)
    }
}
