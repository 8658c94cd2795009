package com.dalvotra.app.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// business rule it enforces: после смены реестра ни один поздний запрос не
//  должен писать в новый реестр. Эпоха («поколение»): rebind{} увеличивает
//  generation; писатель запоминает поколение на старте, а write{} выполняет
//  запись, только если оно не изменилось. Проверка и запись — под одним
//  mutex, единым атомарным блоком.

object RegistrationWriteGate {

    // Поколение растёт после каждого rebind{}. Писатель запоминает число на
    // старте и перед записью проверяет, что оно не изменилось.
    @Volatile var generation: Long = 0L
        private set

    // Единый mutex для write{} и rebind{}: смена не может пройти между
    // проверкой поколения и записью.
    private val mutex = Mutex()

    /** Проверить поколение и сделать запись ОДНИМ атомарным блоком.
     *  Вернёт false (ничего не записано) при несовпадении поколения. */
    suspend fun write(gen: Long, block: suspend () -> Unit): Boolean = mutex.withLock {
        // The return exits write from inside withLock, and the mutex is still released.
        if (gen != generation) return false
        block(); true
    }

    /** Выполняет block под тем же mutex и затем, ещё в нём же, увеличивает поколение. */
    suspend fun <T> rebind(block: suspend () -> T): T = mutex.withLock {
        // The counter goes up only after block returns. If block throws, generation stays the same
        // and earlier writers can still write.
        val r = block(); generation++; r
    }
}
