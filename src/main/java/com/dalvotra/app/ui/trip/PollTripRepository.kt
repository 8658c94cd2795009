package com.dalvotra.app.ui.trip

import androidx.compose.runtime.MutableState
import com.dalvotra.app.domain.TripRepository
import kotlinx.coroutines.delay

/**
 * Опитування репозиторію: зливає чергу, оновлює дані й кожні 20 с
 * показує останню відмову.
 */
private suspend fun pollTripRepository(repo: TripRepository, rejection: MutableState<String?>) {
    repo.flush()
    repo.refresh()
    while (true) {
        rejection.value = repo.lastRejection()
        // Loops until the coroutine is cancelled. A null rejection clears the shown message.
        delay(20_000L)
        repo.flush()
        repo.refresh()
    }
}
