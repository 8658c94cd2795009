package com.dalvotra.app.ui

/** A login code as the dispatcher gives it: groups of digits joined by single hyphens. */
object RebindCodeFormat {
    private val pattern = Regex("""\d+(-\d+)*""")
    private const val MIN_DIGITS = 6
    const val MAX_LENGTH = 24

    fun matches(code: String): Boolean =
        code.length <= MAX_LENGTH && pattern.matches(code) && code.count { it.isDigit() } >= MIN_DIGITS
}
