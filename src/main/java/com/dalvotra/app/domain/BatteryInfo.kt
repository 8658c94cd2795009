package com.dalvotra.app.domain

/** Снимок батареи: уровень в процентах и подключение к зарядке. */
data class BatteryInfo(
    /** 0..100. */
    val level: Int,
    /**
     * true = заряжается или полностью заряжена, false = не заряжается,
     * null = статус не распознан.
     */
    val charging: Boolean?,
)
