package com.dalvotra.app.domain

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Чистая логика чата/списков для планшета — без android/compose-зависимостей.
 */
object StaffText {

    // ── поиск трекера: ввод ↔ фид ───────────────────────────────────────
    // Кириллические двойники латинских букв сводятся к латинице, чтобы ввод
    // в другой раскладке совпадал с номером из фида.
    private val LOOKALIKE: Map<Char, Char> = mapOf(
        'А' to 'A', 'В' to 'B', 'Е' to 'E', 'К' to 'K', 'М' to 'M',
        'Н' to 'H', 'О' to 'O', 'Р' to 'P', 'С' to 'C', 'Т' to 'T',
        'У' to 'Y', 'Х' to 'X',
    )

    /** Ввод: в upper-case, только буквы и цифры; не длиннее 12. */
    fun plateInput(raw: String): String =
        raw.uppercase().filter { it.isLetterOrDigit() }.take(12)

    /** Номер допустим при длине 4..12. */
    fun plateOk(plate: String): Boolean = plate.length in 4..12

    /** Запрос подсказок от 2 символов; короче → null. */
    fun suggestQuery(plate: String): String? = if (plate.length >= 2) plate else null

    /** Каноническая форма номера: upper-case, кириллические двойники → латиница, только буквы и цифры. */
    fun feedPlate(raw: String?): String =
        (raw ?: "").uppercase()
            .map { LOOKALIKE[it] ?: it }
            .filter { it.isLetterOrDigit() }
            .joinToString("")

    /**
     * Локальный фильтр списка: пустой запрос подходит всему; иначе совпадение
     * по нормализованному номеру или по названию зоны без учёта регистра.
     */
    fun feedMatches(query: String, plate: String?, zoneName: String?): Boolean {
        val loose = query.trim()
        if (loose.isEmpty()) return true
        // Punctuation-only input such as "-" gives an empty needle. The check is skipped, because
        // contains("") would match every plate.
        val needle = feedPlate(loose)
        if (needle.isNotEmpty() && feedPlate(plate).contains(needle)) return true
        // The zone match uses the trimmed query without lookalike mapping, so Cyrillic letters
        // stay as typed.
        val lq = loose.lowercase()
        return (zoneName ?: "").lowercase().contains(lq)
    }

    // ── HTML-подмножество: <b>/<strong>, <br> и базовые сущности ─────────
    data class Span(val text: String, val bold: Boolean)

    fun spans(html: String): List<Span> {
        val out = ArrayList<Span>()
        var bold = false
        val buf = StringBuilder()
        var i = 0
        fun flush() {
            if (buf.isNotEmpty()) {
                // Entities are decoded after tags are parsed, so "&lt;b&gt;" ends up as the text
                // "<b>" and does not switch to bold.
                out.add(Span(unescape(buf.toString()), bold))
                buf.clear()
            }
        }
        while (i < html.length) {
            val c = html[i]
            if (c != '<') { buf.append(c); i++; continue }
            val close = html.indexOf('>', i)
            // A '<' with no closing '>' is kept as text together with the rest of the input.
            if (close < 0) { buf.append(html, i, html.length); break }
            // Only the bare tag name is compared, so a tag with attributes such as "<b class=x>"
            // falls through to the discard branch.
            when (html.substring(i + 1, close).trim().lowercase()) {
                "b", "strong" -> { flush(); bold = true }
                "/b", "/strong" -> { flush(); bold = false }
                "br", "br/", "br /" -> buf.append('\n')
                else -> Unit   // неизвестный тег отбрасывается
            }
            i = close + 1
        }
        flush()
        return out
    }

    // &amp; последним, иначе &amp;lt; превратился бы в <.
    private fun unescape(s: String): String = s
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&amp;", "&")

    // ── время ───────────────────────────────────────────────────────────
    /** ISO → epoch millis; null/пусто/мусор → null. */
    fun millis(iso: String?): Long? =
        if (iso.isNullOrBlank()) null
        else runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull()

    /** Полные минуты от момента до nowMs; null → null, будущее → 0. */
    fun minutesAgo(iso: String?, nowMs: Long): Long? {
        val t = millis(iso) ?: return null
        // Integer division truncates: 119_999 ms gives 1 minute.
        return ((nowMs - t) / 60_000).coerceAtLeast(0)
    }

    const val SILENT_HOURS = 24L
    private val DAY_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM HH:mm")
    private val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM")

    /** Секунды → «м:сс»; отрицательное → 0. */
    fun clock(seconds: Int): String {
        val s = seconds.coerceAtLeast(0)
        // 125 seconds give "2:05".
        return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
    }

    /** «dd.MM» в заданной зоне; непарсящаяся дата → null. */
    fun day(iso: String?, zone: ZoneId = ZoneId.systemDefault()): String? =
        millis(iso)?.let { DAY.format(Instant.ofEpochMilli(it).atZone(zone)) }

    /** «dd.MM HH:mm» в заданной зоне; непарсящаяся дата → null. */
    fun dayTime(iso: String?, zone: ZoneId = ZoneId.systemDefault()): String? =
        millis(iso)?.let { DAY_TIME.format(Instant.ofEpochMilli(it).atZone(zone)) }

    /** Молчит ли трекер дольше SILENT_HOURS; нет даты → тоже тишина. */
    fun trackerSilent(lastComIso: String?, nowMs: Long): Boolean {
        val t = millis(lastComIso) ?: return true
        // The comparison is strict, so a gap of exactly 24 h (86_400_000 ms) is not yet silent.
        return nowMs - t > SILENT_HOURS * 3_600_000L
    }

    /**
     * Подпись длительности голосового: «12″» (меньше минуты), «3′05″» (с минутами);
     * значение меньше 1 показывается как 1″.
     */
    fun voiceLabel(seconds: Int): String {
        // 0 or a negative value shows as "1″". 185 shows as "3′05″".
        val s = seconds.coerceAtLeast(1)
        val sb = StringBuilder()
        if (s < 60) {
            sb.append(s)
        } else {
            sb.append(s / 60).append('′').append((s % 60).toString().padStart(2, '0'))
        }
        return sb.append('″').toString()
    }

    /** Ширина пузыря голосового: линейно 76..220 dp по длительности 1..60 с. */
    fun voiceBubbleDp(seconds: Int): Int {
        val s = seconds.coerceIn(1, 60)
        // 1 s gives 76 dp and 60 s gives 220 dp. 30 s gives 76 + 29*144/59 = 76 + 70 = 146, with
        // the fraction truncated.
        return 76 + (s - 1) * 144 / 59
    }

    // ── разрывы в ленте ─────────────────────────────────────────────────
    /** Разрыв ≥5 мин между пузырями (или нет предыдущего) → вставить time-break. */
    fun timeBreak(prevIso: String?, curIso: String?): Boolean {
        // An unparseable current date never inserts a break, even when the previous date is also
        // missing.
        val cur = millis(curIso) ?: return false
        val prev = millis(prevIso) ?: return true
        // A gap of exactly 300_000 ms counts as a break.
        return cur - prev >= 5 * 60 * 1000
    }

    /**
     * Исход отпускания кнопки записи: не записывалось → NONE; отправка вне
     * cancel-зоны → SEND; иначе → CANCEL.
     */
    enum class Talk { NONE, SEND, CANCEL }
    fun talkEnd(recording: Boolean, send: Boolean, cancelZone: Boolean): Talk = when {
        !recording -> Talk.NONE
        // The cancel zone overrides send, so releasing there with send=true still cancels.
        send && !cancelZone -> Talk.SEND
        else -> Talk.CANCEL
    }

    /** id уже отправленного черновика, если его текст совпадает с body; иначе null. */
    fun draftId(sent: Pair<String, String>?, body: String): String? =
        sent?.takeIf { it.first == body }?.second

    /** Все новые показаны: больше нечего грузить или показано не меньше непрочитанных. */
    fun allNewShown(more: Boolean, shownUnread: Int, unread: Int): Boolean =
        !more || shownUnread >= unread

    // ── список диалогов ─────────────────────────────────────────────────
    /** Инициалы аватара: первые буквы первых двух слов, upper-case; пусто → «?». */
    fun initials(name: String?): String =
        (name ?: "").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            .let { words -> when {
                words.isEmpty() -> "?"
                // codePointAt — не разрывает суррогатную пару
                else -> buildString {
                    // Every word is non-empty after the filter, so codePointAt(0) always has a
                    // character to read.
                    appendCodePoint(words[0].codePointAt(0))
                    words.getOrNull(1)?.let { appendCodePoint(it.codePointAt(0)) }
                }.uppercase()
            } }

}
