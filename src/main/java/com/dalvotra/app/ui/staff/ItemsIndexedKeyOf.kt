package com.dalvotra.app.ui.staff

// Adapts an indexed item-key lambda to an index-based (Int) -> Any? for itemsIndexed().
internal class ItemsIndexedKeyOf(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index is passed along, so keys may depend on position, not only the item.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
