package com.dalvotra.app.data.ocr

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Распознавание текста с кадра на устройстве через ML Kit Text Recognition.
 * Два распознавателя — латинский и китайский; создаются лениво.
 */
object TextOcr {

    enum class Script { LATIN, CHINESE }

    /**
     * Each client is built only on first use of its script, so a Latin-only caller never creates
     * the Chinese recognizer.
     */
    private val latin by lazy { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }
    private val chinese by lazy { TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build()) }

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
