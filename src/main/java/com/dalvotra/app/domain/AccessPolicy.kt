package com.dalvotra.app.domain

/**
 * Справочник реакции на состояние доступа — чистые проверки от [AccessState],
 * собранные в одном месте.
 *
 * Базовое правило: разрешено только при строгом `is AccessState.Ok`,
 * любое другое состояние блокирует.
 */
object AccessPolicy {

    /** Показывать ли на центральном экране блок поездки. */
    fun tripPanelVisible(s: AccessState): Boolean = s is AccessState.Ok

    /** Разрешён ли трекинг: только при Ok. */
    fun trackingAllowed(s: AccessState): Boolean = s is AccessState.Ok

    /** Можно ли ставить данные в очередь: только при Ok. */
    fun canEnqueue(s: AccessState): Boolean = s is AccessState.Ok

    /**
     * Должен ли сервис возобновить сохранённую поездку после
     * убийства/перезагрузки: поездка сохранена и трекинг разрешён.
     */
    fun resumeAfterBoot(s: AccessState, savedRideId: Int?): Boolean =
        savedRideId != null && trackingAllowed(s)
}
