package com.dalvotra.app.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Единое ядро доступа к трекингу и фоновой работе поверх портов хранения
 * [AccessStore] и принуждения [AccessEnforcer]. В процесс его поднимает
 * [AccessGate]-фасад, который раздаёт ровно один экземпляр.
 *
 * Когда доступ закрывается (по [AccessPolicy.trackingAllowed]), вызывается
 * принудительная остановка через [AccessEnforcer].
 */
class AccessGateCore(
    private val store: AccessStore,
    private val enforcer: AccessEnforcer,
) {
    /**
     * Observers of current see Unknown until the first restore or state call.
     */
    private val state = MutableStateFlow<AccessState>(AccessState.Unknown)

    /** Текущее состояние как поток — чтобы UI мог показать экран блокировки. */
    val current: StateFlow<AccessState> = state

    /**
     * Set once the stored state is loaded, so repeated calls never read it again.
     */
    @Volatile
    private var restored = false

    /**
     * Лениво прочитать сохранённое состояние (первый вызов дёргает
     * хранилище). Если доступ оказался закрыт — ещё и оборвать трекинг.
     * Идемпотентна — повтор вернёт уже поднятое состояние, хранилище не
     * перечитывает.
     */
    @Synchronized
    fun restore(): AccessState {
        if (restored) return state.value
        // An empty store counts as Ok, so a fresh install is not blocked.
        val saved = store.load() ?: AccessState.Ok
        state.value = saved
        restored = true
        // Восстановленное состояние закрывает трекинг — останавливаем всё фоновое.
        if (!AccessPolicy.trackingAllowed(saved)) enforce()
        return saved
    }

    /** Текущее состояние (поднимает первым делом [restore]). Пустое хранилище = [AccessState.Ok]. */
    fun state(): AccessState = if (restored) state.value else restore()

    /**
     * Записать новое состояние и принудительно остановить трекинг, если
     * доступ закрыт. null и [AccessState.Unknown] ничего не меняют.
     * Перед записью ядро поднимается через [restore].
     */
    fun set(next: AccessState?) {
        if (next == null || next is AccessState.Unknown) return
        // This marks the core restored, so a later state() returns next instead of reading the
        // store. It may also enforce on the previously stored closed state.
        restore()
        state.value = next
        store.save(next)
        // Enforces on every closed value, even a repeat of the current one, so each enforcer step
        // must tolerate running twice.
        if (!AccessPolicy.trackingAllowed(next)) enforce()
    }

    /**
     * Принудительная остановка фоновой активности.
     * Каждый шаг изолирован: сбой одного не должен оставить фон включённым.
     * Чистим всё сразу: поездку локально, алармы и фоновые воркеры.
     */
    private fun enforce() {
        // Each step swallows its own exception, so a failing abortTracking still lets the alarm
        // and workers be cancelled.
        runCatching { enforcer.abortTracking() }
        runCatching { enforcer.cancelAlarm() }
        runCatching { enforcer.cancelWorkers() }
    }
}
