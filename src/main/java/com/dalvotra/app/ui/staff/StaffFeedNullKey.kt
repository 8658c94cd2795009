package com.dalvotra.app.ui.staff

/**
 * Key function that returns null for any item passed in.
 */
object StaffFeedNullKey : (Any?) -> Any? {
  override fun invoke(item: Any?): Any? = null
}
