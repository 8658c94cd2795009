/*
 * Extracts the ID number, name and expiry date from OCR text of a Chinese resident identity card.
 * findIdNumber normalises each line, matches 18-character candidates and keeps only those that
 * parseIdNumber accepts, using checkChar and a real birth date. findName looks for the 姓名 label
 * and runs the text after it through clean and plausibleName. findExpiry matches a start–end date
 * range and checks that it is consistent. The only shared state is immutable lookup tables, so the
 * calls can be made in any order.
 */
package com.dalvotra.app.data.cnid

import java.time.LocalDate
import java.util.Calendar

/**
 * 中國身分證（居民身分證）OCR 文字解析 — 抽出號碼、姓名、有效期至。
 *
 * 號碼可用加權校驗碼驗證：OCR 讀錯一字元，加權校驗和就對不上。
 */
object CnIdParser {

    /** 加權權重。 */
    private val WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)

    /** 餘數 → 校驗碼。 */
    private val CHECK_CHARS = charArrayOf('1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2')

    /** 姓名字元誤認校正 — OCR 常把名字中點 · 認成形近字或英文標點。 */
    private val NAME_LOOKALIKES = mapOf(
        'ト' to '卜', // 卜 誤認成片假名 ト
        '•' to '·',  // 項目符號 bullet（U+2022）
        '・' to '·',  // 片假名中點
        '‧' to '·',  // 連字點
        '∙' to '·',  // bullet operator
        '．' to '·',  // 全形句點
        '.' to '·',   // 句點
        '･' to '·',  // 半角片假名中點
        '⋅' to '·',  // 數學點
    )

    /** 已知誤判為姓名的標籤/固定字串。 */
    private val LABELS = setOf(
        "姓名", "性别", "民族", "出生", "住址", "年月日", "公民身份号码", "中华人民共和国",
        "居民身份证", "签发机关", "有效期限", "身份证",
    )

    /** 以這些開頭就不可能是姓名。 */
    private val LABEL_PREFIXES = listOf("性别", "民族", "出生", "住址", "公民", "签发", "有效", "中华", "居民")

    /** 民族別，不可當作姓名。 */
    private val ETHNIC = setOf(
        "汉", "回", "满", "蒙古", "维吾尔", "藏", "苗", "彝", "壮", "朝鲜",
        "土家", "哈萨克", "柯尔克孜", "乌孜别克", "塔吉克", "东乡",
    )

    /** 常見複姓。 */
    private val COMPOUND_SURNAMES = listOf(
        "欧阳", "司马", "上官", "诸葛", "东方", "皇甫", "尉迟", "公孙", "慕容", "长孙", "宇文", "司徒",
        "令狐", "夏侯", "轩辕", "端木", "独孤", "南宫",
    )

    /** 號碼與其解碼後的出生日期 / 性別。 */
    data class IdNumber(val value: String, val birthDate: String, val sex: String)

    /** 完整 17 位數字串的校驗碼。 */
    fun checkChar(first17: String): Char? {
        if (first17.length != 17 || !first17.all { it.isDigit() }) return null
        // Each digit is multiplied by the weight at the same position. The sum modulo 11 indexes
        // CHECK_CHARS, so remainder 0 gives '1' and remainder 2 gives 'X'.
        val sum = first17.indices.sumOf { (first17[it] - '0') * WEIGHTS[it] }
        return CHECK_CHARS[sum % 11]
    }

    /**
     * 把號碼字串解碼並校驗。合法（校驗碼符合且為真實出生日）
     * 回 [IdNumber]，否則 null。
     */
    fun parseIdNumber(raw: String): IdNumber? {
        val norm = raw.uppercase()
        // Uppercasing lets a trailing lowercase x match 'X'. The length check comes first so
        // checkChar always receives exactly 17 characters.
        if (norm.length != 18 || checkChar(norm.take(17)) != norm[17]) return null
        // Positions 6–9 hold the year, 10–11 the month and 12–13 the day; checkChar has already
        // confirmed they are digits.
        val year = norm.substring(6, 10).toInt()
        val month = norm.substring(10, 12).toInt()
        val day = norm.substring(12, 14).toInt()
        // Rejects impossible dates such as month 13 or February 30.
        if (!isRealDate(year, month, day)) return null
        // 出生年須在 1900 至今年之間，否則不是真正的號碼。
        val thisYear = Calendar.getInstance().get(Calendar.YEAR)
        if (year !in 1900..thisYear) return null
        // 第 17 位數字的奇偶決定性別。
        val sex = if ((norm[16] - '0') % 2 == 1) "M" else "F"
        // Zero-padded, for example 1990, 3, 7 becomes "1990-03-07".
        val birthDate = "%04d-%02d-%02d".format(year, month, day)
        return IdNumber(norm, birthDate, sex)
    }

    /**
     * 掃描 OCR 行：把常見字元誤認修正，找出候選號碼，只回通得過
     * 校驗和的 [IdNumber]。要求恰好只有一個**不同**號碼，多個 → null（有歧義）。
     */
    fun findIdNumber(text: String): IdNumber? {
        // IdNumber is a data class, so the same number read on two lines is stored only once.
        val found = LinkedHashSet<IdNumber>()
        for (line in text.lines()) {
            // Removing whitespace joins a number split by spaces. X variants become 'X' and
            // look-alike letters become digits before the regex runs.
            val fixed = line.filterNot { it.isWhitespace() }
                .map { c ->
                    when (c) {
                        'X', 'x', '×' -> 'X'
                        else -> toDigit(c)
                    }
                }.joinToString("")
            // A candidate that fails the checksum or date checks is dropped silently.
            for (m in ID_REGEX.findAll(fixed)) parseIdNumber(m.value)?.let { found.add(it) }
        }
        // Returns null when there are zero valid numbers, or two or more different ones.
        return found.singleOrNull()
    }

    private fun plausibleName(s: String, afterLabel: Boolean): Boolean {
        if (s.length < 2) return false
        if (s in LABELS || s in ETHNIC) return false
        if (LABEL_PREFIXES.any { s.startsWith(it) }) return false
        // Multi-character ethnic names are rejected even inside a longer string; single-character
        // ones are rejected only as the whole string.
        if (ETHNIC.any { it.length > 1 && s.contains(it) }) return false
        if ('年' in s && '月' in s) return false
        val dots = s.count { it == '·' }
        if (dots > 2) return false
        // 有中點的外文名可較長；純中文名通常短，緊接標籤時放寬長度。
        return if (dots > 0) s.length <= 15 else if (afterLabel) s.length <= 10 else s.length <= 5
    }

    private fun clean(s: String): String {
        // Look-alikes are mapped to '·' first so that the CJK-or-dot filter keeps them. For
        // example, "名张三" ends as "张三".
        val fixed = s.map { NAME_LOOKALIKES[it] ?: it }.joinToString("")
        var c = fixed.filter { isCjk(it) || it == '·' }.trim().removePrefix("姓名")
        while (c.length > 2 && (c.startsWith('姓') || c.startsWith('名'))) c = c.substring(1)
        return c.trim()
    }

    /** 姓名 — 找標籤後的姓名；沒有標籤時退回第一個像人名的 CJK 行。 */
    fun findName(text: String): String? {
        // Blank lines are removed, so next is the next non-empty line.
        val lines = text.lines()
            .map { it.filterNot { c -> c.isWhitespace() } }
            .filter { it.isNotEmpty() }
        var sawLabel = false
        for ((i, line) in lines.withIndex()) {
            val next = lines.getOrNull(i + 1)
            // Handles the label split over two lines: "姓" followed by "名张三" yields "张三".
            if (line == "姓" && next != null && next.startsWith('名')) {
                val n = clean(next.substring(1))
                if (plausibleName(n, true)) return n
            } else {
                // Tries the text after 姓名 on the same line, then the whole next line.
                val idx = line.indexOf("姓名")
                if (idx < 0) continue
                val same = clean(line.substring(idx + 2))
                if (plausibleName(same, true)) return same
                if (next != null) {
                    val n = clean(next)
                    if (plausibleName(n, true)) return n
                }
            }
            // Reached only for a line that held a label but gave no accepted name; lines without a
            // label skip this with continue.
            sawLabel = true
        }
        // 有標籤卻找不到合理姓名時不猜測。
        if (sawLabel) return null
        // The unlabelled fallback is stricter, allowing at most five characters when there is no
        // dot.
        return lines.map { clean(it) }.firstOrNull { plausibleName(it, false) }
    }

    /** 把姓名分成姓 + 名。複姓優先，未知退回單字姓。 */
    fun splitName(name: String): Pair<String, String> {
        // 有中點時，姓取最後一段。
        if ('·' in name) {
            val parts = name.split('·')
            // With a dot, the last segment is the surname and the others are joined without dots,
            // so "A·B·C" gives "C" and "AB".
            return parts.last() to parts.dropLast(1).joinToString("")
        }
        val surname = COMPOUND_SURNAMES.firstOrNull {
            // A compound surname is used only when characters remain after it, so "欧阳" alone
            // splits into "欧" and "阳".
            name.startsWith(it) && name.length > it.length
        } ?: name.take(1)
        return surname to name.drop(surname.length)
    }

    /** 有效期至；無法解析則 null。 */
    fun findExpiry(text: String): String? {
        val squashed = text.filterNot { it.isWhitespace() }
            .map { if (it.isLetter() && it.code < 128) toDigit(it) else it }
            .joinToString("")
        for (m in RANGE_REGEX.findAll(squashed)) {
            val g = m.groupValues
            val startYear = g[1].toInt()
            val startMonth = g[2].toInt()
            val startDay = g[3].toInt()
            if (!isRealDate(startYear, startMonth, startDay)) continue
            // Long-term validity returns an empty string, not null, once the start date is valid.
            if (g[4] == "长期") return ""
            val endYear = g[5].toInt()
            val endMonth = g[6].toInt()
            val endDay = g[7].toInt()
            if (!isRealDate(endYear, endMonth, endDay)) continue
            if (startMonth != endMonth || startDay != endDay) continue // 起/迄月日須一致
            // For example, 2015.03.07-2025.03.07 differs by 10 years and yields "2025-03-07".
            if ((endYear - startYear) !in intArrayOf(5, 10, 20)) continue // 有效年限
            return "%04d-%02d-%02d".format(endYear, endMonth, endDay)
        }
        return null
    }

    private fun isRealDate(y: Int, m: Int, d: Int): Boolean =
        runCatching { LocalDate.of(y, m, d) }.isSuccess

    private fun isCjk(c: Char) = c in '一'..'鿿'

    /** OCR 把號碼內數字誤認成拉丁字；未知字元不動。 */
    private fun toDigit(c: Char): Char = when (c) {
        'O', 'o', 'D', 'Q' -> '0'
        'I', 'l', 'i', '|', '!' -> '1'
        'Z', 'z' -> '2'
        'S', 's' -> '5'
        'G', 'b' -> '6'
        'B' -> '8'
        else -> c
    }

    private val ID_REGEX = Regex("""\d{17}[\dX]""")
    /**
     * Groups 1–3 hold the start date, group 4 holds 长期, and groups 5–7 hold the end date. Dot or
     * comma separators are optional, and any run of the listed dashes or 至 separates the two
     * dates.
     */
    private val RANGE_REGEX = Regex("""(\d{4})[.,]?(\d{2})[.,]?(\d{2})[-－—–~至]+(?:(长期)|(\d{4})[.,]?(\d{2})[.,]?(\d{2}))""")
}
