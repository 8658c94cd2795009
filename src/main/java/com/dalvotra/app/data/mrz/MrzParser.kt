package com.dalvotra.app.data.mrz

/**
 * MRZ (Machine Readable Zone) parser for passports (TD3, 2×44) and national IDs
 * (TD1, 3×30), per ICAO 9303. Validates check digits so the UI can flag fields
 * the OCR likely misread.
 */
object MrzParser {

    enum class Format { TD3, TD1 }

    data class Field(val value: String, val checkOk: Boolean)

    data class Result(
        val format: Format,
        val documentType: String,
        val issuingState: String,
        val surname: String,
        val givenNames: String,
        val documentNumber: Field,
        val nationality: String,
        val birthDate: Field,
        val sex: String,
        val expiryDate: Field,
        val personalNumber: Field?,
        val compositeCheckOk: Boolean,
        /**
         * True only when the surname and given-name tokens were matched against
         * words found elsewhere on the page (see [refineNames]).
         */
        val namesVerified: Boolean = false,
    ) {
        /** All check digits agree. A false here still shows partial data, flagged. */
        val allChecksOk: Boolean
            get() = documentNumber.checkOk && birthDate.checkOk && expiryDate.checkOk &&
                (personalNumber?.checkOk ?: true) && compositeCheckOk

        /** Every check digit agrees and the names are verified. */
        val fullyVerified: Boolean get() = allChecksOk && namesVerified

        /** How many internal check digits agree (0..4). Used to compare passes. */
        val passedChecks: Int
            get() = listOf(documentNumber.checkOk, birthDate.checkOk, expiryDate.checkOk,
                compositeCheckOk).count { it }

        /**
         * Ranks TD3 line pairs: every passing check digit weighs double, and a
         * matching issuing state and nationality breaks ties.
         */
        val pairScore: Int
            get() = passedChecks * 2 +
                (if (issuingState == nationality) 1 else 0)

        /** Fields likeliest to be misread. Drives per-field "verify" hints. */
        val suspectFields: List<Suspect>
            get() = buildList {
                if (!documentNumber.checkOk) add(Suspect.DOCUMENT_NUMBER)
                if (!birthDate.checkOk) add(Suspect.BIRTH_DATE)
                if (!expiryDate.checkOk) add(Suspect.EXPIRY_DATE)
                if (personalNumber?.checkOk == false) add(Suspect.PERSONAL_NUMBER)
                if (!namesVerified) add(Suspect.NAME)
            }
    }

    enum class Suspect { DOCUMENT_NUMBER, BIRTH_DATE, EXPIRY_DATE, PERSONAL_NUMBER, NAME }

    /** Characters OCR commonly produces in place of the `<` filler. */
    private val FILLER_LOOKALIKES = setOf('K', 'C', 'X', '(', '<')

    /**
     * Single characters commonly confused by OCR. Tried one or two at a time
     * when the document number's check digit fails.
     */
    private val AMBIGUOUS = mapOf(
        'O' to '0', '0' to 'O', 'I' to '1', '1' to 'I', 'S' to '5', '5' to 'S',
        'B' to '8', '8' to 'B', 'G' to '6', '6' to 'G', 'Z' to '2', '2' to 'Z',
        'D' to '0', 'Q' to '0',
    )

    /** Shape a repaired document number must have to be accepted. */
    private val DOC_NUMBER_SHAPE = Regex("[A-Z]{0,3}[0-9]{6,9}<*")

    // ---------------------------------------------------------------- public

    fun parse(rawLines: List<String>): Result? {
        val lines = rawLines.map(::normalize).filter { it.isNotBlank() }
        if (lines.isEmpty()) return null

        bestTd3(lines)?.let { return it }

        // TD1: three consecutive lines, the first shaped like a TD1 header line.
        val lastIdx = lines.size - 3
        if (lastIdx < 0) return null
        for (i in 0..lastIdx) {
            val line1 = padTo(lines[i], 30)
            val line2 = padTo(lines[i + 1], 30)
            val line3 = padTo(lines[i + 2], 30)
            if (looksLikeTd1Line1(line1)) {
                val parsed = parseTd1(line1, line2, line3)
                if (parsed != null && parsed.passedChecks > 0) return parsed
            }
        }
        return null
    }

    /**
     * Matches the MRZ name tokens against words found on the page, dropping
     * filler look-alikes the OCR left in or between them. Returns [result]
     * unchanged when any token can't be matched.
     */
    fun refineNames(result: Result, pageWords: Set<String>): Result {
        if (pageWords.isEmpty()) return result
        val surnameTokens = refineToken(result.surname, pageWords) ?: return result
        var givenTokens = result.givenNames.split(' ')
            .filter { it.isNotBlank() }
            .map { refineToken(it, pageWords) ?: return result }
            .flatten()
        // A surname that splits into several words with no given names left
        // keeps its first word; the rest become the given names.
        val surnameOut = if (surnameTokens.size > 1 && givenTokens.isEmpty()) surnameTokens.take(1) else surnameTokens
        if (surnameTokens.size > 1 && givenTokens.isEmpty()) givenTokens = surnameTokens.drop(1)
        return result.copy(
            surname = surnameOut.joinToString(" "),
            givenNames = givenTokens.joinToString(" "),
            namesVerified = surnameOut.isNotEmpty() && givenTokens.isNotEmpty(),
        )
    }

    /**
     * Resolves [token] into page words: directly, with filler look-alikes
     * trimmed from its ends, or split at a filler look-alike inside it.
     * An all-filler token yields no words; null means no match.
     */
    private fun refineToken(token: String, pageWords: Set<String>, depth: Int = 0): List<String>? {
        val t = token.trim()
        if (t.isEmpty()) return emptyList()
        if (t in pageWords) return listOf(t)
        if (t.all { it in FILLER_LOOKALIKES }) return emptyList()
        if (depth >= 3) return null
        val stripped = t.trim { it in FILLER_LOOKALIKES }
        if (stripped != t && stripped.isNotEmpty()) {
            refineToken(stripped, pageWords, depth + 1)?.let { return it }
        }
        for (i in 1 until t.length - 1) {
            if (t[i] in FILLER_LOOKALIKES) {
                val left = refineToken(t.take(i), pageWords, depth + 1) ?: continue
                val right = refineToken(t.drop(i + 1), pageWords, depth + 1) ?: continue
                return left + right
            }
        }
        return null
    }

    private fun bestTd3(lines: List<String>): Result? {
        var best: Result? = null
        for (i in lines.indices) {
            val l1 = padTo(lines[i], 44)
            if (!looksLikeTd3Line1(l1)) continue
            for (j in lines.indices) {
                if (i == j) continue
                val l2 = repairDocumentNumber(repairTd3Line2(padTo(lines[j], 44)))
                if (!looksLikeTd3Line2(l2)) continue
                val parsed = parseTd3(l1, l2) ?: continue
                if (best == null || parsed.pairScore > best.pairScore) best = parsed
            }
        }
        return best?.takeIf { it.passedChecks > 0 }
    }

    internal fun looksLikeTd3Line1(s: String): Boolean =
        s.length >= 44 && s[0] == 'P' &&
            (s[1] in 'A'..'Z' || s[1] == '<') &&
            s.substring(2, 5).all { it in 'A'..'Z' } &&
            (s.substring(5).contains("<<") ||
             s.substring(5).takeLast(3).all { ch -> FILLER_LOOKALIKES.contains(ch) })

    internal fun looksLikeTd3Line2(s: String): Boolean =
        s.length >= 44 &&
            s.substring(10, 13).all { it in 'A'..'Z' } &&
            s.substring(13, 20).all { it.isDigit() } &&
            "MF<".contains(s[20]) &&
            s.substring(21, 28).all { it.isDigit() }

    internal fun looksLikeTd1Line1(s: String): Boolean =
        s.length >= 30 && (s[0] in 'A'..'Z') && s.substring(2, 5).all { it in 'A'..'Z' }

    /** Coerces numeric positions of a TD3 second line to digits and the nationality to letters. */
    internal fun repairTd3Line2(s: String): String {
        if (s.length < 44) return s
        val arr = s.toCharArray()
        arr[9] = toDigit(arr[9])
        for (i in 10..12) arr[i] = toLetter(arr[i])
        for (i in 13..19) arr[i] = toDigit(arr[i])
        for (i in 21..27) arr[i] = toDigit(arr[i])
        arr[43] = toDigit(arr[43])
        return String(arr)
    }

    /**
     * When the document number fails its check digit, tries swapping one or two
     * ambiguous characters; the fix is applied only if exactly one variant passes.
     */
    internal fun repairDocumentNumber(line2: String): String {
        if (line2.length < 44) return line2
        val doc = line2.substring(0, 9)
        if (checkDigit(doc) == line2[9]) return line2
        val ambiguousPositions = doc.indices.filter { doc[it] in AMBIGUOUS }
        val patterns = mutableListOf<List<Int>>()
        for (pos in ambiguousPositions) patterns.add(listOf(pos))
        for (a in ambiguousPositions.indices) {
            for (b in a + 1 until ambiguousPositions.size) {
                patterns.add(listOf(ambiguousPositions[a], ambiguousPositions[b]))
            }
        }
        val fixed = patterns.mapNotNull { positions ->
            val chars = doc.toCharArray()
            positions.forEach { chars[it] = AMBIGUOUS.getValue(chars[it]) }
            val candidate = String(chars)
            if (checkDigit(candidate) == line2[9] && DOC_NUMBER_SHAPE.matches(candidate)) candidate else null
        }.distinct()
        return if (fixed.size == 1) fixed[0] + line2.substring(9) else line2
    }

    private fun normalize(s: String): String =
        s.uppercase()
            .replace(" ", "")
            .replace('«', '<').replace('»', '<').replace('‹', '<').replace('›', '<')
            .replace('«', '<').replace('»', '<')

    private fun padTo(s: String, len: Int): String =
        if (s.length >= len) s.take(len) else s.padEnd(len, '<')

    private fun parseTd3(l1: String, l2: String): Result? {
        if (l1.length < 44 || l2.length < 44) return null
        val (surname, given) = parseNames(l1.substring(5, 44))
        val docNum = l2.substring(0, 9)
        val cDoc = l2[9]
        val nationality = l2.substring(10, 13)
        val dobF = l2.substring(13, 19)
        val cDob = l2[19]
        val sex = l2.substring(20, 21)
        val expF = l2.substring(21, 27)
        val cExp = l2[27]
        val personal = l2.substring(28, 42)
        val cPersonal = l2[42]
        val cComposite = l2[43]

        val compositeData = l2.substring(0, 10) + l2.substring(13, 20) + l2.substring(21, 43)

        return Result(
            format = Format.TD3,
            documentType = trimFiller(l1.substring(0, 2)),
            issuingState = trimFiller(l1.substring(2, 5)),
            surname = surname,
            givenNames = given,
            documentNumber = Field(trimFiller(docNum), checkDigit(docNum) == cDoc),
            nationality = trimFiller(nationality),
            birthDate = Field(toIsoDate(dobF, false), checkDigit(dobF) == cDob),
            sex = trimFiller(sex),
            expiryDate = Field(toIsoDate(expF, true), checkDigit(expF) == cExp),
            personalNumber = trimFiller(personal)
                .takeIf { it.isNotEmpty() }
                ?.let { Field(it, checkDigit(personal) == cPersonal) },
            compositeCheckOk = checkDigit(compositeData) == cComposite,
        )
    }

    private fun parseTd1(l1: String, l2: String, l3: String): Result? {
        if (l1.length < 30 || l2.length < 30 || l3.length < 30) return null
        val docNum = l1.substring(5, 14)
        val cDoc = l1[14]
        val l1Optional = l1.substring(15, 30)

        val dobF = l2.substring(0, 6)
        val cDob = l2[6]
        val sex = l2.substring(7, 8)
        val expF = l2.substring(8, 14)
        val cExp = l2[14]
        val nationality = l2.substring(15, 18)
        val l2Optional = l2.substring(18, 29)
        val cComposite = l2[29]

        val (surname, given) = parseNames(l3)
        val compositeData = l1.substring(5, 30) + l2.substring(0, 7) + l2.substring(8, 15) + l2Optional

        return Result(
            format = Format.TD1,
            documentType = trimFiller(l1.substring(0, 2)),
            issuingState = trimFiller(l1.substring(2, 5)),
            surname = surname,
            givenNames = given,
            documentNumber = Field(trimFiller(docNum), checkDigit(docNum) == cDoc),
            nationality = trimFiller(nationality),
            birthDate = Field(toIsoDate(dobF, false), checkDigit(dobF) == cDob),
            sex = trimFiller(sex),
            expiryDate = Field(toIsoDate(expF, true), checkDigit(expF) == cExp),
            personalNumber = trimFiller(l1Optional + l2Optional)
                .takeIf { it.isNotEmpty() }
                ?.let { Field(it, true) }, // TD1's optional fields have no own check digit
            // here; they are covered by compositeCheckOk
            compositeCheckOk = checkDigit(compositeData) == cComposite,
        )
    }

    /** ICAO 9303 check digit: weights 7,3,1; 0-9 as is, A-Z=10-35, '<'=0, anything else gives '?'. */
    fun checkDigit(input: String): Char {
        val weights = intArrayOf(7, 3, 1)
        var sum = 0
        input.forEachIndexed { i, ch ->
            val value = when (ch) {
                in '0'..'9' -> ch - '0'
                in 'A'..'Z' -> ch - 'A' + 10
                '<' -> 0
                else -> return '?'
            }
            sum += value * weights[i % 3]
        }
        return ('0' + (sum % 10))
    }

    private fun parseNames(field: String): Pair<String, String> {
        val trimmed = field.trimEnd('<')
        val sep = trimmed.indexOf("<<")
        val startFill = trimmed.indexOf('<')
        return when {
            sep >= 0 -> {
                val surname = trimFiller(trimmed.substring(0, sep)).replace('<', ' ').trim()
                val given = trimmed.substring(sep + 2)
                    .let(::trimFiller).replace('<', ' ').trim()
                surname to given
            }
            startFill >= 0 -> {
                val surname = trimFiller(trimmed.substring(0, startFill)).replace('<', ' ').trim()
                val given = trimmed.substring(startFill + 1)
                    .let(::trimFiller).replace('<', ' ').trim()
                surname to given
            }
            else -> trimFiller(trimmed).replace('<', ' ').trim() to ""
        }
    }

    /**
     * Formats `yymmdd` as a full date. Expiry years below 70 fall in the 2000s;
     * birth years up to the current year's last two digits fall in the 2000s.
     */
    private fun toIsoDate(yymmdd: String, isExpiry: Boolean): String {
        if (yymmdd.length != 6 || yymmdd.any { !it.isDigit() }) return ""
        val yy = yymmdd.substring(0, 2).toInt()
        val mm = yymmdd.substring(2, 4)
        val dd = yymmdd.substring(4, 6)
        val century = if (if (isExpiry) yy < 70 else yy <= (java.util.Calendar.getInstance()
                .get(java.util.Calendar.YEAR) % 100)
        ) 2000 else 1900
        return "%04d-%s-%s".format(century + yy, mm, dd)
    }

    private fun trimFiller(s: String): String = s.trim('<')

    /** Common OCR letter-for-digit misreads inside a numeric MRZ field. */
    private fun toDigit(ch: Char): Char = when (ch) {
        'O', 'D', 'Q' -> '0'
        'I', 'L' -> '1'
        'Z' -> '2'
        'S' -> '5'
        'G' -> '6'
        'B' -> '8'
        else -> ch
    }

    private fun toLetter(ch: Char): Char = when (ch) {
        '0' -> 'O'
        '1' -> 'I'
        '2' -> 'Z'
        '5' -> 'S'
        '6' -> 'G'
        '8' -> 'B'
        else -> ch
    }
}
