package com.dalvotra.app.domain

/**
 * Общий диспатч главного staff-экрана: склад ⇄ контейнерные треки Ulugchat и
 * мониторинг трекеров. Android-free.
 */
object StaffHome {
    enum class Direction { INTERNATIONAL, DOMESTIC, MONO, MONO_ROUTE }

    /**
     * Доступные режимы: `monoOnly` → только MONO и MONO_ROUTE; `mono` → DOMESTIC
     * (если есть Ulugchat или трекеры), MONO, затем INTERNATIONAL (если есть
     * RouteBoard); иначе INTERNATIONAL и/или DOMESTIC.
     */
    fun directions(
        routeBoard: Boolean,
        toUlugchat: Boolean,
        trackers: Boolean,
        mono: Boolean = false,
        monoOnly: Boolean = false,
    ): List<Direction> = buildList {
        when {
            // monoOnly wins over mono and ignores the routeBoard, toUlugchat and trackers flags.
            monoOnly -> {
                add(Direction.MONO)
                add(Direction.MONO_ROUTE)
            }
            // Order matters: selected() falls back to the first entry, so in mono mode DOMESTIC
            // becomes the default when present.
            mono -> {
                if (toUlugchat || trackers) add(Direction.DOMESTIC)
                add(Direction.MONO)
                if (routeBoard) add(Direction.INTERNATIONAL)
            }
            else -> {
                // All flags false gives an empty list, and selected() then returns null.
                if (routeBoard) add(Direction.INTERNATIONAL)
                if (toUlugchat || trackers) add(Direction.DOMESTIC)
            }
        }
    }

    /** Сохранённый режим, если он доступен; иначе первый доступный. */
    fun selected(available: List<Direction>, wanted: Direction?): Direction? =
        wanted?.takeIf(available::contains) ?: available.firstOrNull()

    /** `null` и неизвестный persisted token оба читаются как отсутствие сохранённого режима. */
    fun parse(saved: String?): Direction? = Direction.entries.firstOrNull { it.name == saved }

    /** Склад пуст: всего позиций нет и в списке ничего нет. */
    fun idleWarehouse(total: Int, listed: Int): Boolean =
        total <= 0 && listed == 0

}
