package com.dalvotra.app.domain

// business rules it enforces:
//   * "resume where you left off" on re-open: a draft lands on its own saved step.
//   * the screen is derived from saved state alone — a pending/rejected status
//     always wins over the saved step; a missing step, or any other status,
//     falls back to the start (Language).
// pure (no Android types) → unit-testable.

object RegistrationResume {
    /** Фолбэк: начало мастера. */
    const val LANGUAGE = "Language"
    const val PENDING = "Pending"

    /**
     * По сохранённым данным выводит, с какого шага мастер должен открыться.
     *
     *   status pending/rejected                          → PENDING
     *   status draft и сохранённый шаг (не пустой, не PENDING) → ровно он
     *   иначе                                            → LANGUAGE (с начала)
     */
    fun stepName(status: String?, savedStep: String?): String = when {
        // Checked first so these statuses override any saved step.
        status == "pending" || status == "rejected" -> PENDING
        // A draft whose saved step is PENDING goes back to LANGUAGE instead of the pending screen.
        // A null status also lands on LANGUAGE.
        status == "draft" && !savedStep.isNullOrBlank() && savedStep != PENDING -> savedStep
        else -> LANGUAGE
    }
}
