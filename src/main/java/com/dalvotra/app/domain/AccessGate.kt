package com.dalvotra.app.domain

import android.content.Context
import android.util.Log
import kotlinx.coroutines.flow.StateFlow

/**
 * Точка доступа к единому состоянию доступа. Держит ровно один
 * [AccessGateCore] на процесс, связанный с настоящими реализациями
 * (SharedPreferences + принуждение), поэтому [current], [state] и [set]
 * видят одно и то же состояние.
 */
object AccessGate {

    private const val TAG = "AccessGate"

    /**
     * Volatile lets the unlocked fast path see a core fully published by another thread.
     */
    @Volatile
    private var core: AccessGateCore? = null

    private fun core(context: Context): AccessGateCore {
        var c = core
        if (c == null) {
            synchronized(this) {
                // Read again under the lock, because another thread may have created the core
                // after the first check. A second core would hold its own separate state flow.
                c = core
                if (c == null) {
                    c = AccessGateCore(
                        PrefsAccessStore(context),
                        AndroidAccessEnforcer(context),
                    )
                    core = c
                }
            }
        }
        return c!!
    }

    /** Лениво прочитать сохранённое состояние (первый вызов). */
    fun restore(context: Context): AccessState = core(context).restore()

    /** Текущее состояние (поднимает первым делом [restore]). */
    fun state(context: Context): AccessState = core(context).state()

    /** Текущее состояние как поток для наблюдения. */
    fun current(context: Context): StateFlow<AccessState> = core(context).current

    /** Записать новое состояние + принудительно остановить трекинг, если доступ закрылся. */
    fun set(context: Context, next: AccessState?) {
        // Only logs here. Null and Unknown are dropped by the core anyway, so only a real closed
        // state is reported.
        if (next != null && !AccessPolicy.trackingAllowed(next) && next !is AccessState.Unknown) {
            Log.i(TAG, "доступ закрыт ($next): останавливаю слежение и фоновые задачи")
        }
        core(context).set(next)
    }
}
