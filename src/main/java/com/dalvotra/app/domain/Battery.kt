package com.dalvotra.app.domain

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import kotlin.math.roundToInt

/**
 * Текущий уровень и подключение к зарядке. Читаем по требованию (sticky-интент
 * ACTION_BATTERY_CHANGED через registerReceiver(null, …) — без ресивера в
 * манифесте и без ожидания броадкаста).
 */
object Battery {

    /** Снимок батареи; нет данных или любой сбой → null. */
    fun read(context: Context): BatteryInfo? = runCatching {
        // A null receiver returns the last sticky broadcast, or null if there is none. Nothing is
        // registered, so nothing needs unregistering. The returns exit read directly.
        val intent = context.applicationContext
            .registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return null
        val percent = percent(
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
            scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1),
        ) ?: return null
        // A missing status stays -1 and maps to null in charging.
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        BatteryInfo(level = percent, charging = charging(status))
    }.getOrNull()

    /** Уровень = level/scale → 0..100. Нет измерения (пусто/нулевая шкала) → null. */
    fun percent(level: Int, scale: Int): Int? {
        // -1 is the default for a missing extra. A zero scale would divide by zero.
        if (level < 0 || scale <= 0) return null
        // level 57, scale 200 → 28.5 → 29. coerceIn caps a level above the scale at 100.
        return ((level * 100.0 / scale).roundToInt()).coerceIn(0, 100)
    }

    /**
     * Подключение к зарядке по статусу. CHARGING / FULL → true,
     * DISCHARGING / NOT_CHARGING → false, прочее → null.
     */
    fun charging(status: Int): Boolean? = when (status) {
        // FULL counts as connected to the charger.
        BatteryManager.BATTERY_STATUS_CHARGING,
        BatteryManager.BATTERY_STATUS_FULL -> true
        BatteryManager.BATTERY_STATUS_DISCHARGING,
        BatteryManager.BATTERY_STATUS_NOT_CHARGING -> false
        else -> null // BATTERY_STATUS_UNKNOWN и всё прочее — не угадываем
    }
}
