package com.dalvotra.app.ui.staff

// Default content type for items(): no content type for any item.
internal object DefaultContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
