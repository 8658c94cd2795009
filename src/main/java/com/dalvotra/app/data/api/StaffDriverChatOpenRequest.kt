package com.dalvotra.app.data.api

/** Запрос на открытие чата с водителем. */
data class StaffDriverChatOpenRequest(val driver_id: Long)
