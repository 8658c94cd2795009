package com.dalvotra.app.domain

import com.dalvotra.app.data.api.StaffTruckDto
import com.dalvotra.app.data.api.StaffWarehouseRowDto
import kotlin.math.roundToInt

/**
 * Колонки китайского табло.
 */
object ChinaLane {
    /** Сколько строк на одном табло. */
    const val SHOWN = 80

    /** Этапы в порядке колонок: от дальнего до УЛЦ. */
    val STAGES = listOf("far", "mid", "near", "ulc")

    val DEFAULT: Pick = Pick.Stage("near")

    /** Выбор на табло: этап или метка. Неизвестное сохранённое значение сбрасывается в [DEFAULT]. */
    sealed class Pick {
        data class Stage(val id: String) : Pick()
        data class Mark(val flag: Flag) : Pick()
    }

    enum class Flag { NEAR, LATE, LONG_STILL, NOSIG, SLEEP }

    data class Row(val wh: String, val truck: StaffTruckDto)
    data class Slot(val stage: String, val ok: Int, val bad: Int)

    /** Данные бирки «стоит»: [day] и [gap] - только когда есть что показать. */
    data class Still(val stood: Boolean, val hours: Double, val day: Double?, val gap: Double?)

    /** Машина с проблемой: опаздывает или долго стоит. */
    fun bad(t: StaffTruckDto): Boolean = t.late || t.long_still

    /** Подходит ли машина под метку [flag]. */
    fun has(flag: Flag, t: StaffTruckDto): Boolean = when (flag) {
        Flag.NEAR -> t.stage == "near"
        Flag.LATE -> t.late
        Flag.LONG_STILL -> t.long_still
        Flag.NOSIG -> t.state == "nosig"
        Flag.SLEEP -> t.sleep_h != null
    }

    /** Все машины построчно; [wh] != null - только этот СЦ. Без имени СЦ - «—». */
    fun rows(warehouses: List<StaffWarehouseRowDto>, wh: String?): List<Row> = warehouses
        .filter { wh == null || it.wh == wh }
        .flatMap { w -> w.list.map { Row(w.wh ?: "\u2014", it) } }

    /** СЦ для выбора - только где есть машины. */
    fun warehouses(list: List<StaffWarehouseRowDto>): List<String> = list
        .filter { it.total > 0 }
        .mapNotNull { it.wh }

    /** [wanted], если такой СЦ есть среди [available], иначе null (показываются все). */
    fun warehouse(available: List<String>, wanted: String?): String? =
        if (wanted == null || wanted !in available) null else wanted

    /** По каждому этапу: сколько машин в порядке и сколько проблемных. */
    fun slots(rows: List<Row>): List<Slot> = STAGES.map { s ->
        val here = rows.filter { it.truck.stage == s }
        val bad = here.count { bad(it.truck) }
        // ok + bad equals the trucks in this stage; trucks whose stage is not in STAGES fall into
        // no slot.
        Slot(s, here.size - bad, bad)
    }

    /** Сколько строк подходит под метку. */
    fun count(rows: List<Row>, flag: Flag): Int = rows.count { has(flag, it.truck) }

    /** Сохраняемое значение: id этапа или «f:» + имя метки. */
    fun save(p: Pick): String = when (p) {
        is Pick.Stage -> p.id
        is Pick.Mark -> "f:" + p.flag.name
    }

    fun parse(saved: String?): Pick {
        if (saved == null) return DEFAULT
        if (saved.startsWith("f:")) {
            // The name must match exactly what save writes after "f:", so renaming a Flag constant
            // makes stored marks fall back to DEFAULT.
            val flag = Flag.entries.firstOrNull { it.name == saved.removePrefix("f:") }
            return if (flag != null) Pick.Mark(flag) else DEFAULT
        }
        // Unknown or removed stage ids also fall back to DEFAULT.
        return if (saved in STAGES) Pick.Stage(saved) else DEFAULT
    }

    /** Строки под выбор: проблемные первыми, дальше - ближние к УЛЦ. */
    fun picked(rows: List<Row>, p: Pick): List<Row> = rows
        .filter { if (p is Pick.Mark) has(p.flag, it.truck) else it.truck.stage == (p as Pick.Stage).id }
        .sortedWith(compareByDescending<Row> { bad(it.truck) }.thenBy { it.truck.km_to_ulc ?: Int.MAX_VALUE })

    /** Дни с одним знаком после запятой: «7,1»; целое - без дробной части. */
    fun days(d: Double): String {
        // Rounds to tenths before the integer check, so 6.96 becomes 7.0 and shows "7", not "7,0".
        val x = (d * 10).roundToInt() / 10.0
        val l = x.toLong()
        return if (x == l.toDouble()) l.toString() else x.toString().replace('.', ',')
    }

    /** Часы целым числом; меньше получаса - «<1». */
    fun hours(h: Double): String {
        val rounded = h.roundToInt()
        // Values below 0.5 round to 0 and show "<1"; 0.5 shows "1".
        return if (rounded == 0) "<1" else rounded.toString()
    }

    /** Бирка «стоит»: только для стоящей машины с сигналом; иначе null. */
    fun still(t: StaffTruckDto): Still? {
        val h = t.still_h ?: return null
        // No tag for a moving or no-signal truck, even when still_h is set.
        if (t.moving || t.state == "nosig") return null
        // Машина сейчас на ночёвке.
        val stood = t.sleep_h != null
        // Сегодняшнее время - только если заметно меньше общего, разрыв - от часа.
        val day = t.still_day_h?.takeIf { d -> d < h - 0.5 }
        // A gap under one hour is dropped.
        val gap = t.still_gap_h?.takeIf { it >= 1.0 }
        return Still(stood, h, day, gap)
    }
}
