/*
 * Makes a small thumbnail for a media draft from a preview file, a downsampled photo or a scaled
 * video frame; any exception yields null.
 */
package com.dalvotra.app.ui.trip

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever

internal suspend fun loadThumbBitmap(preview: String?, draft: StopMediaDraft): Bitmap? = runCatching {
    when {
        preview != null -> BitmapFactory.decodeFile(preview)
        // Sample size 8 decodes an eighth per side, so 4000x3000 becomes 500x375.
        draft.kind == "photo" ->
            BitmapFactory.decodeFile(
                draft.path,
                BitmapFactory.Options().apply { inSampleSize = 8 },
            )
        else -> {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(draft.path)
                // Time is in microseconds, so the frame is taken 0.5 seconds in.
                val frame = retriever.getFrameAtTime(500_000L)
                if (frame != null) {
                    val width = 160
                    // Keeps the aspect ratio, so 1920x1080 scales to 160x90; height never drops
                    // below 1.
                    val height = (frame.height * width.toFloat() / frame.width).toInt().coerceAtLeast(1)
                    Bitmap.createScaledBitmap(frame, width, height, true)
                } else {
                    null
                }
            } finally {
                retriever.release()
            }
        }
    }
}.getOrNull()
