package com.dalvotra.app.ui.staff

// Adapts a content-type lambda to an index-based (Int) -> Any? for items().
internal class ItemContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same positional lookup as the key adapter; index must be valid for items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
