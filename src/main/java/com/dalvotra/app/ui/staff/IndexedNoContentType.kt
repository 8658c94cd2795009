package com.dalvotra.app.ui.staff

// No content type for indexed items (items[index] called as a side effect only).
internal class IndexedNoContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Kept for the bounds check: an invalid index still throws here.
        items[index]
        return null
    }
}
