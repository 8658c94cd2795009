package com.dalvotra.app.data.ocr

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads a picture's text in place of ML Kit, as [TextOcr.recognize] would return it. */
fun interface OcrStandIn {
    fun read(bitmap: Bitmap, script: TextOcr.Script): String
}

/**
 * Распознавание текста с кадра на устройстве через ML Kit Text Recognition.
 * Два распознавателя — латинский и китайский; создаются лениво.
 */
object TextOcr {

    enum class Script { LATIN, CHINESE }

    /** A host without ML Kit (no MlKitContext, no models) sets a stand-in here. */
    @Volatile
    var standIn: OcrStandIn? = null

    /**
     * Each client is built only on first use of its script, so a Latin-only caller never creates
     * the Chinese recognizer.
     */
    private val latin by lazy { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }
    private val chinese by lazy { TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build()) }

    /** The text of a picture: read by the stand-in where one is set, else by ML Kit. */
    suspend fun recognize(bitmap: Bitmap, script: Script): String =
        standIn?.let { withContext(Dispatchers.IO) { it.read(bitmap, script) } }
            ?: recognize(InputImage.fromBitmap(bitmap, 0), script)

    /** Полный распознанный текст кадра (все строки) тем распознавателем, какой задан скриптом. */
    suspend fun recognize(image: InputImage, script: Script): String =
        suspendCoroutine { cont ->
            val recognizer = if (script == Script.CHINESE) chinese else latin
            // suspendCoroutine ignores cancellation, so the caller stays suspended until the task
            // reports success or failure.
            recognizer.process(image)
                .addOnSuccessListener { cont.resume(it.text) }
                .addOnFailureListener { cont.resumeWithException(it) }
        }
}
