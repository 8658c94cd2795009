package com.dalvotra.app.ui.registration

/**
 * The steps of registration.
 */
internal sealed interface Step {
    /**
     * Data objects give each step equality and a readable toString, and they carry no per-step
     * state.
     */
    data object Language : Step
    data object JoinCode : Step
    data object Phones : Step
    data object DocType : Step
    data object DocCamera : Step
    /** Second side of the document. */
    data object DocBack : Step
    data object Fields : Step
    /** Liveness: the person points the camera at their own face. */
    data object SelfieCamera : Step
    data object Review : Step
    data object Pending : Step
}
