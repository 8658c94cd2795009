/*
 * Turns truck and warehouse DTOs into display values: it parses the program string, builds status
 * chips, fills in city labels, formats a mono route and sorts own trucks by distance. The
 * functions are pure and keep no state.
 */
package com.dalvotra.app.domain

import com.dalvotra.app.data.api.StaffOwnTruckDto
import com.dalvotra.app.data.api.StaffTruckDto
import com.dalvotra.app.data.api.StaffWarehouseRowDto

/**
 * Представление моно-перевозок: чипы статуса, маршрут «откуда→куда», порядок списка,
 * программа заезда, названия складов.
 */
object MonoView {

    enum class Program { CARGO, MONO, WAIT }

    /** Программа заезда по строке сервера; неизвестное значение — null. */
    fun program(value: String?): Program? = when (value) {
        "mono" -> Program.MONO
        "wait" -> Program.WAIT
        "cargo" -> Program.CARGO
        else -> null
    }

    /** Чипы статуса грузовика. */
    sealed class Chip {
        data object Pending : Chip()
        data object Mixed : Chip()
        data class FromWarehouse(val name: String) : Chip()
    }

    fun chips(t: StaffTruckDto): List<Chip> = buildList {
        // Chips come out in a fixed order: Mixed, Pending, then the source warehouse. Service
        // "mono" with from_wh " A1 " and no flags yields only FromWarehouse("A1").
        if (t.mixed || t.service == "mixed") add(Chip.Mixed)
        if (t.pending) add(Chip.Pending)
        // Склад-источник показываем только для моно и смешанных перевозок.
        val from = t.from_wh?.trim().orEmpty()
        if (from.isNotEmpty() && (t.service == "mono" || t.service == "mixed")) add(Chip.FromWarehouse(from))
    }

    /**
     * Подставляет в строку склада город; если город пуст — код склада.
     */
    fun cityRows(list: List<StaffWarehouseRowDto>): List<StaffWarehouseRowDto> =
        list.map { row ->
            val city = row.city?.takeIf { it.isNotBlank() } ?: row.wh
            row.copy(city = city)
        }

    /** «Откуда → куда»; пустая сторона заменяется на «—». Совсем без маршрута — null. */
    fun route(t: StaffOwnTruckDto): String? {
        val from = t.mono_from?.trim().orEmpty()
        val to = t.mono_to?.trim().orEmpty()
        if (from.isEmpty() && to.isEmpty()) return null
        val f = from.ifEmpty { "—" }
        val d = to.ifEmpty { "—" }
        // mono_from "X" with no mono_to gives "X → —".
        return "$f → $d"
    }

    /** По km_dest по возрастанию, без расстояния — в хвост; при равенстве — по номеру. */
    fun ordered(list: List<StaffOwnTruckDto>): List<StaffOwnTruckDto> =
        list.sortedWith(compareBy<StaffOwnTruckDto> { it.km_dest ?: Int.MAX_VALUE }
            .thenBy { it.plate.orEmpty() })
}
