package com.dalvotra.app.ui.staff

/** Per-item key from the given function. */
private class ItemKeyAt(
    private val f: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within list; the key comes from that element.
     */
    override fun invoke(i: Int): Any? = f(list[i])
}
