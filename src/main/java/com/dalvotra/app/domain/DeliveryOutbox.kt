package com.dalvotra.app.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Очередь отметок доставки. Отметка сначала записывается ([insert]), потом к
 * записанным id привязывается GPS-фикс ([fix], [locate]). Обе корутины
 * запускаются в переданном scope.
 */
class DeliveryOutbox(
    scope: CoroutineScope,
    private val insert: suspend (List<DeliveryAction>) -> List<Long>?,
    private val fix: suspend () -> Pair<Double, Double>?,
    private val locate: suspend (List<Long>, Double, Double) -> Unit,
    private val failed: (List<DeliveryAction>, String) -> Unit,
    private val after: () -> Unit = {},
    private val now: () -> Long = System::currentTimeMillis,
) {
    // Unbounded, so submit can enqueue without suspending.
    private val writes = Channel<Job>(Channel.UNLIMITED)
    private val fixes = Channel<Saved>(Channel.UNLIMITED)

    init {
        // Записи обрабатываются по одной, в порядке поступления.
        scope.launch {
            for (job in writes) {
                val ids = try {
                    insert(job.actions)
                } catch (e: CancellationException) {
                    // Complete before rethrowing so a caller awaiting the result of submit is not
                    // left suspended when the scope is cancelled.
                    job.done.complete(false)
                    throw e
                } catch (e: Exception) {
                    failed(job.actions, NOT_SAVED + e.message?.let { ": $it" }.orEmpty())
                    job.done.complete(false)
                    continue
                }
                // A null result is reported as closed access, separately from an exception.
                if (ids == null) {
                    failed(job.actions, NO_ACCESS)
                    job.done.complete(false)
                    continue
                }
                // Сбой onSaved не должен останавливать корутину записи.
                try {
                    job.onSaved()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                }
                // The result is completed before the fix is queued, so callers do not wait for
                // GPS; trySend on the unlimited channel never suspends the writer.
                job.done.complete(true)
                after()
                // Записанные id - в очередь фикса.
                fixes.trySend(Saved(ids, now()))
            }
        }
        scope.launch {
            for (saved in fixes) {
                // A throwing fix is treated the same as no fix.
                val got = try {
                    fix()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                // Without a fix, the wait covers what remains of FIX_WAIT_MS since the save. For
                // example, saved at 1000 with now() at 6000 gives a 12000 ms delay. Past 17 s,
                // there is no delay.
                if (got != null) {
                    try {
                        locate(saved.ids, got.first, got.second)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                    }
                } else {
                    // Фикса нет - выдерживаем остаток FIX_WAIT_MS от момента записи.
                    delay((FIX_WAIT_MS - (now() - saved.at)).coerceAtLeast(0))
                }
                after()
            }
        }
    }

    /** [onSaved] вызывается после успешной записи; результат - true, если отметка записана. */
    fun submit(actions: List<DeliveryAction>, onSaved: () -> Unit = {}): Deferred<Boolean> {
        val done = CompletableDeferred<Boolean>()
        if (writes.trySend(Job(actions, onSaved, done)).isFailure) {
            // Канал не закрывается и безлимитный - сюда не попасть.
            failed(actions, NOT_SAVED)
            done.complete(false)
        }
        return done
    }

    private class Job(
        val actions: List<DeliveryAction>,
        val onSaved: () -> Unit,
        val done: CompletableDeferred<Boolean>,
    )

    private class Saved(val ids: List<Long>, val at: Long)

    companion object {
        const val NOT_SAVED = "Отметка не сохранена на телефоне"
        const val NO_ACCESS = "Отметка не сохранена: доступ телефона закрыт"

        /** Полный лимит фикса GPS от момента отметки. */
        const val FIX_WAIT_MS = 17_000L

        /**
         * Action names match exactly. In waitsForFix, an occurredAt after nowMs, or a gap of
         * exactly FIX_WAIT_MS, gives false.
         */
        private val NEEDS_FIX = setOf("dlv_start", "dlv_finish", "dlv_deliver", "dlv_fail", "dlv_point")

        /**
         * Ждать ли GPS-фикс для [action]: действие из NEEDS_FIX, широты нет и
         * с момента отметки прошло меньше [FIX_WAIT_MS].
         */
        fun waitsForFix(action: String, latitude: Double?, occurredAt: Long, nowMs: Long): Boolean =
            action in NEEDS_FIX && latitude == null && nowMs - occurredAt in 0 until FIX_WAIT_MS
    }
}
