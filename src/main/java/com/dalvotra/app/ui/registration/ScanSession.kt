package com.dalvotra.app.ui.registration

import android.content.Context
import android.graphics.Bitmap
import com.dalvotra.app.data.ocr.TextOcr
import com.google.mlkit.vision.common.InputImage

/**
 * The state machine of a scan in progress, generic over the result it produces.
 */
interface ScanSession<R> {
    /** How many fields the bar counts (4 on the passport). */
    val total: Int

    /** The script the OCR reads. */
    val script: TextOcr.Script

    /** How many fields have settled (0..[total]). */
    fun settled(): Int

    /** Is the capture done? */
    fun isComplete(): Boolean

    /** Feed one frame's text into the session. */
    fun feed(text: String)

    /** What we accumulated, for the Review sheet. Null if we read nothing. */
    fun result(): R?

    /** Should the scan be abandoned because a different document is under the lens? */
    fun shouldRedirect(): Boolean = false

    /** Whether a warning should be shown during the scan. */
    fun showWarning(): Boolean = false
}

/** What one analysed frame changed: the bar, the wrong-document warning and a redirect. */
data class ScanStep(val settled: Int, val wrongDocument: Boolean, val redirect: Boolean)

/**
 * Reads the frame's text in the session's script and feeds it. The scan screen passes its
 * context, which the recognizer doesn't need; the beep comes with the captured photo.
 */
suspend fun <R> ScanSession<R>.analyze(@Suppress("UNUSED_PARAMETER") context: Context, image: InputImage): ScanStep {
    feed(TextOcr.recognize(image, script))
    return ScanStep(settled(), showWarning(), shouldRedirect())
}

/** The same for a picture frame, as a stand-in camera gives it. */
suspend fun <R> ScanSession<R>.analyze(frame: Bitmap): ScanStep {
    feed(TextOcr.recognize(frame, script))
    return ScanStep(settled(), showWarning(), shouldRedirect())
}
