/*
 * Shrinks a photo for upload. It reads only the dimensions, picks a power-of-two decode step, then
 * applies one Matrix that scales to MAX_SIDE and rotates by EXIF before writing a JPEG beside the
 * source. On success the source is deleted and the new file returned. Any thrown error returns the
 * source untouched.
 */
package com.dalvotra.app.domain

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

/**
 * Ужимает фото перед отправкой: большая сторона не больше [MAX_SIDE], поворот по EXIF,
 * JPEG с качеством [QUALITY] рядом с исходником (`<имя>_s.jpg`).
 */
object MediaCompress {

    private const val QUALITY = 80

    /** Предел большей стороны кадра в пикселях. */
    const val MAX_SIDE = 1600

    /**
     * Ужимает фото для залива. При любой осечке возвращает исходный файл как есть.
     */
    fun photo(src: File): File = runCatching {
        // Сперва только размеры — чтобы не декодировать гигантский кадр целиком.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src.absolutePath, bounds)
        val biggest = maxOf(bounds.outWidth, bounds.outHeight)
        // A non-positive size means the bounds pass could not read the file as an image.
        if (biggest <= 0) return src

        var sample = 1
        // The step keeps the decoded side at or above MAX_SIDE. For a 4000 px side, 4000/2 = 2000
        // ≥ 1600 gives sample 2, and 4000/4 = 1000 stops the loop.
        while (biggest / (sample * 2) >= MAX_SIDE) sample *= 2

        val bitmap = BitmapFactory.decodeFile(
            src.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return src

        // Догоняем до MAX_SIDE точно (inSampleSize шагает только в степенях двойки).
        val scale = MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height)
        val matrix = Matrix()
        // With a 2000 px decode, scale = 1600/2000 = 0.8. A frame already within MAX_SIDE is never
        // enlarged.
        if (scale < 1f) matrix.postScale(scale, scale)

        // Поворачиваем по EXIF здесь же.
        val rotation = when (
            ExifInterface(src.absolutePath)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        ) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (rotation != 0f) matrix.postRotate(rotation)

        val turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        val out = File(src.parentFile, "${src.nameWithoutExtension}_s.jpg")
        FileOutputStream(out).use { turned.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        // createBitmap can hand back its input, so the result is recycled separately only when it
        // is a new object.
        if (turned !== bitmap) turned.recycle()
        bitmap.recycle()
        src.delete()                          // исходник удаляем, остаётся ужатая копия
        out
    }.getOrElse { src }
}
