/*
 * Models a lookup that is absent, in progress, or has text.
 */
package com.dalvotra.app.ui.staff

sealed interface PlaceState {
    data object None : PlaceState
    data object Loading : PlaceState
    data class Found(val text: String) : PlaceState
}
