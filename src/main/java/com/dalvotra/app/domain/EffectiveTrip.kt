package com.dalvotra.app.domain

/** Текущий рейс: этап, идентификатор и признак старта порожняком. */
data class EffectiveTrip(
    val stage: String?,
    val tripId: Int?,
    val startedEmpty: Boolean,
)
