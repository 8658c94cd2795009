package com.dalvotra.app.ui.staff

/**
 * Works like StaffFeedKeyAt, but maps an index to the item's content type.
 */
class StaffFeedContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
