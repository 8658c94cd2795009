/*
 * Puts the repository into editing mode by delegating to startEditing.
 */
package com.dalvotra.app.ui.registration

import com.dalvotra.app.domain.Repository

internal suspend fun startRepositoryEditing(repo: Repository) {
    repo.startEditing()
}
