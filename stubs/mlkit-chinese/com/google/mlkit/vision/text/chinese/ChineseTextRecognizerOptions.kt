// Stand-in for com.google.mlkit:text-recognition-chinese, an artifact no registry here serves.
// It gives TextOcr only what it calls: ChineseTextRecognizerOptions.Builder().build(), passed to
// TextRecognition.getClient. No Chinese model comes with it.
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import java.util.concurrent.Executor

class ChineseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {

    class Builder {
        fun build(): ChineseTextRecognizerOptions = ChineseTextRecognizerOptions()
    }

    override fun getLoggingEventId(): Int = 0
    override fun getLoggingLanguageOption(): Int = TextRecognizerOptionsInterface.LATIN_AND_CHINESE
    override fun getConfigLabel(): String = "chinese"
    override fun getLanguageHint(): String = "zh"
    override fun getLoggingLibraryName(): String = "text-recognition-chinese"
    override fun getLoggingLibraryNameForOptionalModule(): String = "optional-module-text-chinese"
    override fun getModuleId(): String = "com.google.mlkit.dynamite.text.chinese"

    /** Null: the recognizer runs on its own default executor. */
    override fun getExecutor(): Executor? = null
    override fun getIsThickClient(): Boolean = true
}
