package com.dalvotra.app.ui.staff

/** Default content type for list items: none. */
private fun NoItemContentType(@Suppress("UNUSED_PARAMETER") item: Any?): Any? = null
