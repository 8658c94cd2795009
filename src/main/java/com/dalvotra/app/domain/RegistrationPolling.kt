package com.dalvotra.app.domain

// business rule it enforces:
//   * "while an item is `pending` it is re-checked; once the status changes, the
//     loop stops"
// pure (no Android) → unit-testable.

object RegistrationPolling {
    /** Keep polling while the item is still being checked; stop otherwise. */
    fun needed(status: String?): Boolean = status == "pending"
}
