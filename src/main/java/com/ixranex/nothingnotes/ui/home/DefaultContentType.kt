package com.ixranex.nothingnotes.ui.home

/**
 * Default content type for list items: every item gets null.
 */
internal object DefaultContentType : (Any?) -> Nothing? {
  /**
   * Every item shares the null type, so any item's composition can be reused for another.
   */
  override fun invoke(it: Any?): Nothing? = null
}
