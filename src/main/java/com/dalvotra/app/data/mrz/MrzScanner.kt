package com.dalvotra.app.data.mrz

import android.graphics.Bitmap
import com.dalvotra.app.data.ocr.TextOcr

/**
 * Распознавание машиночитаемой зоны паспорта из кадра: ML Kit извлекает текст, из него
 * выделяются строки МЗ, далее — [MrzParser].
 */
object MrzScanner {

    sealed interface Outcome {
        /** МЗ найдена и разобрана. */
        data class Parsed(val result: MrzParser.Result) : Outcome

        /** В кадре не найдена или не разобрана машиночитаемая зона. */
        data object MrzNotFound : Outcome

        /** Сбой самого распознавания. */
        data class Failed(val message: String) : Outcome
    }

    suspend fun scan(bitmap: Bitmap): Outcome = try {
        fromText(recognize(bitmap))
    } catch (e: Exception) {
        Outcome.Failed(e.message ?: "ошибка распознавания")
    }

    /** Попытка разобрать уже распознанный текст кадра. */
    fun fromText(text: String): Outcome {
        val lines = extractMrzLines(text)
        // Passport zones have at least two lines, so a single matching line is reported as no zone
        // rather than as an error.
        if (lines.size < 2) return Outcome.MrzNotFound
        val parsed = MrzParser.parse(lines) ?: return Outcome.MrzNotFound
        return Outcome.Parsed(MrzParser.refineNames(parsed, printedWords(text, lines)))
    }

    /**
     * Слова печатного текста кадра длиной от трёх букв (строки МЗ исключаются) - по ним
     * уточняются имена.
     */
    internal fun printedWords(text: String, mrzLines: List<String>): Set<String> {
        // MRZ lines arrive already normalized, so each raw line is normalized the same way for the
        // lookup that drops it; the words are split from the line as printed.
        val mrz = mrzLines.toSet()
        return text.lineSequence()
            .filterNot { it.uppercase().replace(" ", "").replace('«', '<').replace('»', '<') in mrz }
            .flatMap { it.uppercase().split(Regex("[^A-Z]+")).asSequence() }
            .filter { it.length >= 3 }
            .toSet()
    }

    /**
     * Rotation 0 means the bitmap is read exactly as given, so the caller must supply it upright.
     */
    private suspend fun recognize(bitmap: Bitmap): String =
        TextOcr.recognize(bitmap, TextOcr.Script.LATIN)

    /**
     * Выделяет строки машиночитаемой зоны из распознанного текста: строка переводится в верхний
     * регистр, пробелы убираются, « и » заменяются на <. Остаются строки длиной 28–46 символов,
     * в которых не менее 90% символов — A-Z, 0-9 или <.
     */
    internal fun extractMrzLines(text: String): List<String> = text.lineSequence()
        .map {
            // The kept range 28..46 leaves slack around the 30, 36 and 44 character MRZ line
            // lengths. At the 90% threshold, a 44 character line passes with 4 stray characters
            // (40/44 ≈ 0.91) and fails with 5 (39/44 ≈ 0.89).
            it.uppercase()
                .replace(" ", "")
                .replace('«', '<')
                .replace('»', '<')
        }
        .filter { line ->
            line.length in 28..46 &&
                line.count { c -> c in 'A'..'Z' || c in '0'..'9' || c == '<' }
                    .toDouble() / line.length >= 0.9
        }
        .toList()
}
