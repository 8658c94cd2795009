package com.dalvotra.app.domain

/**
 * Ручной ввод даты в поле: ДД/ММ/ГГГГ. Наружу идёт только [toIso]: «2027-06-01».
 */
object DateInput {
    /** Дата в ISO-виде «2027-06-01» (разделитель -, . или /). */
    private val ISO = Regex("""^(\d{4})[-./](\d{2})[-./](\d{2})$""")

    /** Только цифры ДДММГГГГ, не больше восьми; ISO-дату переставляем. */
    fun digits(value: String): String {
        // ISO input is reordered to DDMMYYYY, so "2027-06-01" gives "01062027"; plain digit
        // filtering would put the year first.
        ISO.matchEntire(value.trim())?.destructured?.let { (y, m, d) -> return d + m + y }
        return value.filter(Char::isDigit).take(8)
    }

    /** Цифры с косыми: «01/06/2027». */
    fun format(value: String): String = buildString {
        // Slashes are added only once the 3rd and 5th digits exist, so partial input stays
        // partial: "0106" becomes "01/06".
        digits(value).forEachIndexed { i, c ->
            if (i == 2 || i == 4) append('/')
            append(c)
        }
    }

    /** «2027-06-01» или null: недовведённая или несуществующая дата («31/02»), год вне 1900..2100. */
    fun toIso(value: String): String? {
        val s = digits(value)
        if (s.length != 8) return null
        val d = s.substring(0, 2).toInt()
        val m = s.substring(2, 4).toInt()
        val y = s.substring(4).toInt()
        // The day is checked against the real month length: 29/02/2100 is rejected.
        if (y !in 1900..2100 || m !in 1..12 || d !in 1..daysInMonth(y, m)) return null
        return "%04d-%02d-%02d".format(y, m, d)
    }

    /** Пустое поле тоже верно (дату можно не вводить); иначе дата должна быть полной и существующей. */
    fun isValid(value: String): Boolean = digits(value).isEmpty() || toIso(value) != null

    private fun daysInMonth(year: Int, month: Int): Int = when (month) {
        4, 6, 9, 11 -> 30
        // 2000 is a leap year, 1900 and 2100 are not.
        2 -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
        else -> 31
    }
}
