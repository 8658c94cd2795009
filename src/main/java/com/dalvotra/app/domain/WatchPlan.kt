package com.dalvotra.app.domain

import com.dalvotra.app.data.api.TripDto

/**
 * Чистое основание для решения сторожа. Вынесено сюда,
 * чтобы в это место можно было смотреть в тесте, а не в логе.
 */
object WatchPlan {

    /**
     * Сколько всё это терпит наблюдения: крышка, чтобы забытый процесс
     * не ходил в дозор вечно.
     */
    const val MAX_WATCH_MS = 12L * 60L * 60_000L

    /** Этапы рейса после подтверждения погрузки. */
    private val CONFIRMED = setOf("loading_confirmed", "in_transit", "unloaded")

    /** Закрытые этапы рейса — по ним ждать нечего. */
    private val CLOSED = setOf("completed", "cancelled")

    /**
     * Что ещё стоит проверить на сервере.
     *
     * [stage] — этап из последнего ответа сервера, [trip] — последний
     * прочитанный снимок рейса.
     */
    fun decide(
        registrationStatus: String?,
        registrationRefused: Boolean,
        signedIn: Boolean,
        trip: TripDto?,
        stage: String?,
    ): Set<Watch> {
        // Ordered set, so REGISTRATION comes before TRIP when both apply.
        val enter = linkedSetOf<Watch>()
        // A refusal outweighs a pending status.
        if (registrationStatus == "pending" && !registrationRefused) {
            // Пока водитель на проверке, по нему ещё может прийти решение.
            enter.add(Watch.REGISTRATION)
        }
        // The trip is watched only while the driver is signed in.
        if (signedIn && awaitsTrip(trip, stage)) enter.add(Watch.TRIP)
        return enter
    }

    private fun awaitsTrip(trip: TripDto?, stage: String?): Boolean {
        if (stage != null && stage !in CLOSED) {
            if (stage == "loading_reported") return true
            if (trip != null && trip.loading_confirmed_at == null) {
                return trip.stage in CONFIRMED
            }
            if (stage != "empty_run" && trip != null) {
                return trip.empty_started_at != null
            }
        }
        return false
    }

    /**
     * Когда сторожу просто спать.
     *
     * Сохранённый срок берётся, только если вызов не с экрана и срок не
     * дальше [MAX_WATCH_MS] от [now]; иначе срок — [now] + [MAX_WATCH_MS].
     */
    fun deadline(stored: Long?, now: Long, fromScreen: Boolean): Long {
        // With no stored deadline, a fresh window of 12 h (43,200,000 ms) starts now.
        val existing = stored ?: return now + MAX_WATCH_MS
        // A stored deadline of now + 3 h is kept off-screen but reset to now + 12 h from a screen.
        // A deadline already past also passes this test and is returned.
        if (!fromScreen && existing - now <= MAX_WATCH_MS) return existing
        return now + MAX_WATCH_MS
    }
}
