package com.dalvotra.app.ui.staff

/** Per-item content type from the given function (used with [NoItemContentType]). */
private class ItemContentTypeAt(
    private val f: (Any?) -> Any?,
    private val list: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a position to its element's type; i must index list.
     */
    override fun invoke(i: Int): Any? = f(list[i])
}
