package com.dalvotra.app.ui.staff

/** A reported removal. */
data class RmDone(val imei: String, val plate: String?)
