/*
 * Stateless timing arithmetic for capturing points. Callers check isDue every tick and compute the
 * next deadline after each capture. watchdogDelay supplies the delay for CaptureAlarm. For
 * example, with dueAt 1_000_000 and a 60_000 interval, capturing at 1_020_000 gives 1_060_000.
 * Capturing at 1_040_000, which is over the slack, gives 1_100_000.
 */
package com.dalvotra.app.service

/**
 * Расписание съёмки точки: проверка, наступил ли дедлайн, расчёт следующего дедлайна и задержки
 * сторожка.
 */
object CaptureSchedule {

    /** Период сверки "пора ли снимать". */
    const val TICK_MS = 15_000L

    /** Дедлайн истёк не дольше чем настолько - считаем съёмку по расписанию и сдвигаем
     * следующую съёмку на целый интервал (без лавины догоняющих). */
    private const val SLACK_MS = 30_000L

    /** Нижняя/верхняя границы для задержки сторожка: не чаще пяти минут и не реже пятнадцати. */
    private const val MIN_WATCHDOG_MS = 5 * 60_000L
    /**
     * With watchdogDelay, a 60_000 ms interval becomes 300_000, 600_000 stays 600_000, and
     * 3_600_000 becomes 900_000.
     */
    private const val MAX_WATCHDOG_MS = 15 * 60_000L

    /** Пора ли снимать: сейчас наступил или уже прошёл назначенный момент. */
    fun isDue(now: Long, dueAt: Long): Boolean = now >= dueAt

    /**
     * Следующий дедлайн. Если прошлый дедлайн прошёл не более чем на [SLACK_MS] назад, следующий
     * ставится через интервал от него. Иначе пропущенное время выкидывается и следующий дедлайн
     * отсчитывается от текущего момента.
     */
    fun next(dueAt: Long, now: Long, intervalMs: Long): Long =
        if (now - dueAt <= SLACK_MS) dueAt + intervalMs else now + intervalMs

    /** Задержка сторожка: интервал съёмки, ограниченный [MIN_WATCHDOG_MS]..[MAX_WATCHDOG_MS]. */
    fun watchdogDelay(intervalMs: Long): Long =
        intervalMs.coerceIn(MIN_WATCHDOG_MS, MAX_WATCHDOG_MS)
}
