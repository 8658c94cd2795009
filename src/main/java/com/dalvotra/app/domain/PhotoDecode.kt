/*
 * Decodes JPEG bytes into a display-sized bitmap and turns it upright. A bounds-only pass picks a
 * power-of-two decode step, EXIF orientation is read from the same bytes, and one Matrix rotates
 * or mirrors the frame. It returns null when the bytes do not decode.
 */
package com.dalvotra.app.domain

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayInputStream

/**
 * Декодирует JPEG-байты под экран и разворачивает кадр по EXIF-ориентации.
 */
object PhotoDecode {

    fun upright(bytes: ByteArray, maxSide: Int): Bitmap? {
        // Сначала только размеры — чтобы подобрать шаг прореживания
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        var biggest = maxOf(bounds.outWidth, bounds.outHeight)
        // With a 3000 px side and maxSide 1000, 3000/2 = 1500 ≥ 1000 gives sample 2, and 3000/4 =
        // 750 stops the loop. No exact scaling follows.
        while (biggest / (sample * 2) >= maxSide) sample *= 2

        val image = BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null

        // Повернуть только если камера реально сказала, как его держали
        val orientation = runCatching {
            ExifInterface(ByteArrayInputStream(bytes))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

        val m = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_NORMAL -> return image
            ExifInterface.ORIENTATION_ROTATE_90 -> m.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> m.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.setScale(-1f, 1f)
            // The mirrored orientations add a horizontal flip after the rotation set by setRotate.
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> { m.setRotate(180f); m.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSPOSE -> { m.setRotate(90f); m.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { m.setRotate(-90f); m.postScale(-1f, 1f) }
            else -> return image
        }
        val turned = Bitmap.createBitmap(image, 0, 0, image.width, image.height, m, true)
        if (turned !== image) image.recycle()
        return turned
    }
}
