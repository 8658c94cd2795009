/*
 * Draws the content of a photo-count control: a 22 dp camera icon tinted MEDIA_BLUE, an 8 dp gap,
 * then a 16 sp label. The label comes from editPartText with stop_photo_count and two format
 * arguments, in order: the current photo count, then the photo cap from limits.
 */
package com.dalvotra.app.ui.trip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalvotra.app.R
import com.dalvotra.app.data.api.StopMediaLimitsDto

internal class EditPartPhotoCountButton(
    private val photos: Int,
    private val limits: StopMediaLimitsDto,
    private val format: (Int, Array<out Any?>) -> String
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The icon has a null content description, so the text label next to it carries the
        // meaning.
        Icon(Icons.Filled.PhotoCamera, null, Modifier.size(22.dp), tint = MEDIA_BLUE)
        Spacer(Modifier.width(8.dp))
        Text(editPartText(format, R.string.stop_photo_count, photos, limits.photos), fontSize = 16.sp)
    }
}
