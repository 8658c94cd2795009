package com.dalvotra.app.domain

/** Флаги функций приложения. */
object Features {

    /** Показывать ли прогнозный доход за рейс в приложении. */
    const val MONEY_IN_APP = false

}
