// Stand-in for ML Kit's text recognition, which can't run on a host without its MlKitContext and
// models (Robolectric): Debian's tesseract command (tesseract-ocr with its eng and chi_sim models)
// reads the text from the picture's pixels.
package com.dalvotra.stub

import android.graphics.Bitmap
import com.dalvotra.app.data.ocr.OcrStandIn
import com.dalvotra.app.data.ocr.TextOcr
import java.io.File

object StandInOcr : OcrStandIn {
    fun install() {
        TextOcr.standIn = this
    }

    override fun read(bitmap: Bitmap, script: TextOcr.Script): String {
        val picture = File.createTempFile("ocr", ".png")
        try {
            picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val languages = if (script == TextOcr.Script.CHINESE) "chi_sim+eng" else "eng"
            val tesseract = ProcessBuilder("tesseract", picture.path, "stdout", "-l", languages)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            val text = tesseract.inputStream.bufferedReader().readText()
            check(tesseract.waitFor() == 0) { "tesseract failed on the picture" }
            return text
        } finally {
            picture.delete()
        }
    }
}
