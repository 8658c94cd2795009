package com.dalvotra.app.ui.staff

/** Bağlama isteğinin reddedilme türleri; her biri açılacak yüzeyi belirler. */
sealed interface BindRefusal {
    data class AskMove(val fromPlate: String) : BindRefusal
    data class AskReplace(val imei: String) : BindRefusal
    /**
     * Objects carry no data, so one instance serves every refusal of that kind.
     */
    data object AskNew : BindRefusal
    data object Show : BindRefusal
}
