package com.dalvotra.app.ui.trip

import android.annotation.SuppressLint
import android.content.Context
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

/** Точка, где водитель отметил действие. */
data class PointFix(val lat: Double, val lon: Double)

/**
 * Один свежий фикс для отметки действия: ждём не дольше [timeoutMs]. Нет разрешения, сервисов
 * или спутников — null, отметка уходит без координат.
 */
@SuppressLint("MissingPermission")
suspend fun oneShotFix(context: Context, timeoutMs: Long = 20_000L): PointFix? = try {
    val cancel = CancellationTokenSource()
    withTimeoutOrNull(timeoutMs) {
        LocationServices.getFusedLocationProviderClient(context)
            .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancel.token)
            .await()
    }.also { if (it == null) cancel.cancel() }?.let { PointFix(it.latitude, it.longitude) }
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    null
}
