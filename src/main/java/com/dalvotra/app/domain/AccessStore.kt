package com.dalvotra.app.domain

/** Порт хранения состояния доступа для [AccessGateCore]. null = ничего не сохранено. */
interface AccessStore {
    /**
     * Return null when nothing is saved; the core then treats it as Ok.
     */
    fun load(): AccessState?
    fun save(state: AccessState)
}
