package com.dalvotra.app.service

import android.content.Context
import android.os.PowerManager
import android.util.Log

import com.dalvotra.app.data.api.DeviceTokenStore
import com.dalvotra.app.domain.DeviceStatusReporter
import com.dalvotra.app.domain.RegistrationParts
import com.dalvotra.app.domain.Repository
import com.dalvotra.app.domain.TripRepository
import com.dalvotra.app.domain.Watch
import com.dalvotra.app.domain.WatchPlan

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

/**
 * Пока водителю есть чего ждать от диспетчера, программа опрашивает сервер сама:
 * заявку на регистрацию, рейс и состояние устройства.
 */
object DispatcherWatch {

    /** Пауза между кругами опроса. */
    const val INTERVAL_MS = 60_000L
    private const val TAG = "DispatcherWatch"

    /** Не даёт двум кругам опроса идти одновременно. */
    private val loopLock = Mutex()

    /** На сколько продлеваем WakeLock на каждом круге. */
    private const val WAKE_LOCK_RENEW_MS = 10 * 60_000L

    /** Что сейчас стоит опрашивать. */
    suspend fun plan(context: Context): Set<Watch> = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val reg = Repository(app).getRegistration()
        val trips = TripRepository(app)
        val cached = trips.cached()
        val trip = TripRepository.effectiveTrip(cached?.trip, trips.pending())
        // The cached trip is passed only when it is the effective trip.
        WatchPlan.decide(
            reg?.status,
            // Подача упала с неустранимой ошибкой и сервер заявку так и не получил.
            reg != null && reg.serverId == null && reg.submitErrorFatal && reg.submitError.isNotBlank(),
            DeviceTokenStore.get(app) != null,
            cached?.trip?.takeIf { it.id == trip.tripId },
            trip.stage,
        )
    }

    /** Поднимает службу, если ждать всё ещё есть чего, иначе гасит. */
    suspend fun startIfNeeded(context: Context) {
        val app = context.applicationContext
        val plan = try {
            plan(app)
        } catch (e: Exception) {
            Log.w(TAG, "Не удалось понять, чего ждём", e)
            // If the plan fails, the service is neither started nor stopped.
            return
        }
        when {
            plan.isEmpty() -> DispatcherWatchService.stop(app)
            // Трекинг уже запущен — присмотр отдаём ему.
            TrackingState.trackingStartedAt != null -> LocationTrackingService.watch(app)
            else -> DispatcherWatchService.start(app)
        }
    }

    /**
     * Опрашивает, пока не наступит [until] (мс эпохи), пока [handOver] не вернёт true
     * или пока ждать станет нечего.
     */
    suspend fun run(
        context: Context,
        until: () -> Long,
        handOver: () -> Boolean = { false },
    ) {
        val app = context.applicationContext
        // Checked before locking, so a caller that already hands over does not wait behind another
        // running loop.
        if (handOver()) return
        // Taken before the try, so the finally block only unlocks a mutex this call actually
        // holds, even if it is cancelled while waiting.
        loopLock.lock()
        var wakeLock: PowerManager.WakeLock? = null
        try {
            wakeLock = newWakeLock(app)
            while (true) {
                // until() is read on every round, so the caller can move the deadline while the
                // loop runs.
                if (System.currentTimeMillis() >= until()) break
                if (handOver()) break
                try {
                    // Each round renews the timeout instead of stacking acquires. If the release
                    // is never reached, the lock still lapses on its own after ten minutes. A
                    // failed acquire does not stop polling.
                    runCatching { wakeLock?.acquire(WAKE_LOCK_RENEW_MS) }
                    val plan = plan(app)
                    if (plan.isEmpty()) break
                    poll(app, plan)
                    // После опроса план мог опустеть — тогда круг заканчиваем сразу.
                    if (plan(app).isEmpty()) break
                } catch (e: CancellationException) {
                    // Rethrown so the general catch below does not swallow cancellation and keep
                    // the loop running.
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "Опрос не удался", e)
                }
                // Also runs after a failed round, so errors are retried once a minute rather than
                // in a tight loop.
                delay(INTERVAL_MS)
            }
        } finally {
            // Release only while held. The lock is not reference counted, so this one release
            // undoes every renewal made in the loop.
            runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
            loopLock.unlock()
        }
    }

    private suspend fun poll(app: Context, plan: Set<Watch>) {
        if (Watch.REGISTRATION in plan) {
            val repo = Repository(app)
            // Неполную заявку пробуем подать заново, иначе только освежаем статус.
            val reg = repo.getRegistration()
            when {
                reg != null && !RegistrationParts.of(reg).complete ->
                    if (repo.submitRegistration() is Repository.Submit.Sent)
                        repo.refreshRegistrationStatus("watch")
                else -> repo.refreshRegistrationStatus("watch")
            }
        }
        if (Watch.TRIP in plan) {
            // Сначала отправляем своё, потом перечитываем рейс с сервера.
            val trips = TripRepository(app)
            trips.flush()
            trips.refresh()
        }
        DeviceStatusReporter.reportIfNeeded(app)
    }

    private fun newWakeLock(app: Context): PowerManager.WakeLock? {
        return try {
            // Not reference counted, so repeated acquires need only one release.
            app.getSystemService(PowerManager::class.java)!!
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DalvoTra:dispatcher-watch")
                .apply { setReferenceCounted(false) }
        } catch (e: Throwable) {
            // Без замка опрашивать всё равно можно.
            null
        }
    }
}
