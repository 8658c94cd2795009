package com.dalvotra.app.domain

/** Tracker-code intake: digit normalization, the relaxed pre-transport gate,
 *  and IMEI-first extraction. Pure (no Android/Compose) so it can be
 *  unit-tested. */
object TrackerCode {

    /** Strip everything but ASCII digits. */
    fun digits(raw: String): String = raw.filter { it in '0'..'9' }

    /** Luhn checksum over an ASCII-digit string. */
    fun luhnOk(d: String): Boolean {
        if (d.isEmpty() || d.any { it !in '0'..'9' }) return false
        var sum = 0
        // Every second digit from the right is doubled, minus 9 above 9. For "79927398713" the sum
        // is 70, so it is valid.
        d.reversed().forEachIndexed { i, c ->
            var n = c - '0'
            if (i % 2 == 1) { n *= 2; if (n > 9) n -= 9 }
            sum += n
        }
        return sum % 10 == 0
    }

    /** A Luhn-valid 15-digit IMEI. */
    fun isImei(d: String) = d.length == 15 && luhnOk(d)

    /** Relaxed pre-transport gate: 8..17 digits after normalization. */
    fun valid(input: String) = digits(input).length in 8..17

    /** Pick the tracker code: among normalized 8..17-digit candidates that do
     *  not match any [skip] value (see [TrackerAccept.same]), prefer the first
     *  Luhn IMEI, else the first candidate of 8..14 digits. */
    fun pick(values: List<String>, skip: Set<String> = emptySet()): String? {
        val candidates = values.map(::digits)
            .filter { it.length in 8..17 }
            .filter { code -> skip.none { TrackerAccept.same(it, code) } }
        // A 15-digit non-Luhn code or a 16–17 digit code passes the filter but is never returned.
        return candidates.firstOrNull { isImei(it) } ?: candidates.firstOrNull { it.length in 8..14 }
    }
}
