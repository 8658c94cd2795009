package com.dalvotra.app.ui.staff

// Adapts an item-key lambda to an index-based (Int) -> Any? for items().
internal class ItemKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks the item up by position, so index must lie within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
